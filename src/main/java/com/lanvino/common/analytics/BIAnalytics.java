package com.lanvino.common.analytics;

import android.content.Context;

import com.counterpath.sdk.android.SipPhoneAndroid;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.util.Log;

/**
 * Business-intelligence reports (app state, counts, clicks, push tests). The BI service that
 * collects them is outside this program, so each report is written to the log. Reports made before
 * {@link #initializeBIEvent} are dropped.
 */
public final class BIAnalytics {

	private static final String TAG = "BIAnalytics";

	private static final BIAnalytics sInstance = new BIAnalytics();

	private volatile boolean mInitialized;

	private BIAnalytics() {
	}

	public static BIAnalytics get() {
		return sInstance;
	}

	/** Starts reporting once the SDK phone exists. */
	public static void initializeBIEvent(Context context, SipPhoneAndroid sipPhone, Settings settings) {
		sInstance.mInitialized = true;
		sInstance.report("bi_started", sipPhone.getInstanceId());
	}

	/** 0: the app came to the foreground, 1: it went to the background. */
	public void reportAppState(int state) {
		report("app_state", state);
	}

	public void reportBuddiesCount(int count) {
		report("buddies_count", count);
	}

	public void reportImCount(int count) {
		report("im_count", count);
	}

	public void reportContactsCount(int count) {
		report("contacts_count", count);
	}

	public void reportFavoritesCount(int count) {
		report("favorites_count", count);
	}

	public void reportCallLogsCount(int count) {
		report("call_logs_count", count);
	}

	public void reportUIClick(String element) {
		report("ui_click", element);
	}

	public void reportPushTestStatus(int accountId, boolean successful, String cause) {
		report("push_test", accountId + " " + (successful ? "ok" : "failed: " + cause));
	}

	private void report(String event, Object value) {
		if (mInitialized) {
			Log.d(TAG, event + ": " + value);
		}
	}
}
