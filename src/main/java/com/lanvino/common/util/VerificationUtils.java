package com.lanvino.common.util;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.support.annotation.NonNull;
import android.support.annotation.Size;
import android.support.annotation.StringRes;
import android.support.v7.app.AlertDialog;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.license.EBaseLicenseType;
import com.lanvino.common.controller.license.LicenseUtil;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.uiframework.screens.IScreenEnum;

/**
 * The checks the main screen makes when it opens: licence, billing, a native call to take over,
 * and crashes of the last run.
 */
public final class VerificationUtils {
	private static final String TAG = "VerificationUtils";

	private VerificationUtils() {
	}

	/**
	 * Without a licence, tells the user (the trial text for a trial build, else the expiry text)
	 * and runs onRefused when the dialog closes.
	 *
	 * @return whether the app is licensed
	 */
	public static boolean checkLicense(@NonNull Activity activity, @StringRes int expiredRes, @StringRes int trialRes,
									   @NonNull Runnable onRefused) {
		if (Controllers.get().license.isLicensed()) {
			return true;
		}
		boolean trial = LicenseUtil.getAppBaseLicenseType(activity) == EBaseLicenseType.eTrial;
		Log.w(TAG, "not licensed");
		new AlertDialog.Builder(activity)
				.setMessage(trial ? trialRes : expiredRes)
				.setCancelable(false)
				.setPositiveButton(android.R.string.ok, null)
				.setOnDismissListener(dialog -> onRefused.run())
				.show();
		return false;
	}

	/**
	 * @return whether this build sells its licence through the store
	 */
	public static boolean checkBilling(@NonNull Activity activity) {
		return Controllers.get().billing.isSubscriptionLicensingEnabled();
	}

	/**
	 * With call grab on and a call in the device's own phone app, asks whether to take the call
	 * over; yes pushes it to VoIP on the primary account.
	 *
	 * @return whether there was a call to take over
	 */
	public static boolean checkCallGrab(@NonNull Activity activity, @StringRes int promptRes) {
		AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
		if (!Controllers.get().settings.getBool(ESetting.GrabCallEnabled) || audio == null
				|| audio.getMode() != AudioManager.MODE_IN_CALL) {
			return false;
		}
		new AlertDialog.Builder(activity)
				.setMessage(promptRes)
				.setPositiveButton(android.R.string.yes, (dialog, which) -> {
					Account account = Controllers.get().accounts.getPrimaryAccount();
					Controllers.get().phone.pushToVoIP(account == null ? "" : account.getNickname());
				})
				.setNegativeButton(android.R.string.no, null)
				.show();
		return true;
	}

	/**
	 * Picks the screen for what the last run left: screens[0] after no crash, [1] after a Java
	 * crash (its report asked to send the log), [2] after a native crash, [3] after both.
	 */
	@NonNull
	public static IScreenEnum checkCrashes(@NonNull Activity activity, @NonNull @Size(4) IScreenEnum[] screens) {
		int index = (Utils.checkAutoSendLog(activity) ? 1 : 0) + (NativeCrashManager.checkIfCrashed() ? 2 : 0);
		return screens[index];
	}
}
