package com.lanvino.common.uireusable.wizard;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;

import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.util.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * The wizard pages still to show, by page number (5 is What's New; the wizard coordinator maps
 * numbers to screens). What's New is pending once the app runs a version other than the one whose
 * What's New was last completed; a first install has nothing new and records its version.
 */
public final class WizardManager {

	private static final int PAGE_WHATS_NEW = 5;
	private static final String PREFS = "wizard";
	private static final String PREF_WHATS_NEW_VERSION = "whats_new_version";

	private WizardManager() {
	}

	@NonNull
	public static List<Integer> get(@NonNull Context context, @NonNull ISettingsCtrlActions settings) {
		List<Integer> pages = new ArrayList<>();
		String seen = prefs(context).getString(PREF_WHATS_NEW_VERSION, null);
		if (seen == null) {
			setWhatsNewComplete(context, settings);
		} else if (!seen.equals(Utils.Build.getFullVersion(context))) {
			pages.add(PAGE_WHATS_NEW);
		}
		return pages;
	}

	public static void setWhatsNewComplete(@NonNull Context context, @NonNull ISettingsCtrlActions settings) {
		prefs(context).edit().putString(PREF_WHATS_NEW_VERSION, Utils.Build.getFullVersion(context)).apply();
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}
}
