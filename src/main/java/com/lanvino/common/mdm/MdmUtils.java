package com.lanvino.common.mdm;

import android.app.ActivityManager;
import android.content.Context;
import android.os.UserManager;

import com.lanvino.common.modules.BriaGraph;

/**
 * What a device-management policy asks of the app.
 */
public final class MdmUtils {

	private MdmUtils() {
	}

	/** Erases all of the app's data (files, databases, preferences); the system then ends the app. */
	public static void wipeAllDataWithPackageManager(Context context) {
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		activityManager.clearApplicationUserData();
	}

	/** True when the managing policy forbids copying the app's content out of it. */
	public static boolean isDataLeakagePolicyEnforced() {
		UserManager userManager = (UserManager) BriaGraph.application.getSystemService(Context.USER_SERVICE);
		return userManager.hasUserRestriction(UserManager.DISALLOW_CROSS_PROFILE_COPY_PASTE);
	}
}
