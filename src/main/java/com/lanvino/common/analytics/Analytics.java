package com.lanvino.common.analytics;

import android.app.Application;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.lanvino.common.util.Log;

/**
 * App events for Firebase Analytics (names in {@link Constants}). Events sent before {@link #init}
 * are only logged.
 */
public final class Analytics {

	private static final String TAG = "Analytics";

	private static volatile FirebaseAnalytics sAnalytics;

	private Analytics() {
	}

	public static void init(Application application) {
		sAnalytics = FirebaseAnalytics.getInstance(application);
	}

	public static void send(String event) {
		send(event, new Bundle());
	}

	/** An event with one text parameter. */
	public static void send(String event, String key, String value) {
		Bundle params = new Bundle();
		params.putString(key, value);
		send(event, params);
	}

	public static void send(String event, Bundle params) {
		Log.d(TAG, "send: " + event + " " + params);
		FirebaseAnalytics analytics = sAnalytics;
		if (analytics != null) {
			analytics.logEvent(event, params);
		}
	}
}
