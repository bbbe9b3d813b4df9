package com.lanvino.common.uireusable.wizard;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;

import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.util.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * The wizard pages still to show, by page number (the wizard coordinator maps numbers to screens).
 * Until the user accepts the licence agreement (a first run), the agreement (1) is pending, then
 * the microphone permission page (12) while it is not granted. The phone-state page (11) is
 * pending whenever that permission is not granted, since the SIP stack waits for it.
 * What's New (5) is pending once the app runs a version other than the one whose What's New was
 * last completed; a first install has nothing new and records its version.
 */
public final class WizardManager {

	private static final int PAGE_EULA = 1;
	private static final int PAGE_WHATS_NEW = 5;
	private static final int PAGE_PHONE_STATE = 11;
	private static final int PAGE_MICROPHONE = 12;
	private static final String PREFS = "wizard";
	private static final String PREF_WHATS_NEW_VERSION = "whats_new_version";
	private static final String PREF_EULA_ACCEPTED = "eula_accepted";

	private WizardManager() {
	}

	@NonNull
	public static List<Integer> get(@NonNull Context context, @NonNull ISettingsCtrlActions settings) {
		List<Integer> pages = new ArrayList<>();
		boolean firstRun = !prefs(context).getBoolean(PREF_EULA_ACCEPTED, false);
		if (firstRun) {
			pages.add(PAGE_EULA);
		}
		if (!isGranted(context, Manifest.permission.READ_PHONE_STATE)) {
			pages.add(PAGE_PHONE_STATE); // the SIP stack waits for it: the launcher asks again until it is granted
		}
		if (firstRun && !isGranted(context, Manifest.permission.RECORD_AUDIO)) {
			pages.add(PAGE_MICROPHONE);
		}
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

	public static void setEulaAccepted(@NonNull Context context) {
		prefs(context).edit().putBoolean(PREF_EULA_ACCEPTED, true).apply();
	}

	private static boolean isGranted(Context context, String permission) {
		return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}
}
