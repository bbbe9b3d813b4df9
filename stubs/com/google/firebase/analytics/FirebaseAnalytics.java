// Stand-in for Firebase Analytics (no registry here serves Firebase): the app's event calls; there is
// no analytics service behind it, so nothing is sent.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

public class FirebaseAnalytics {

	private static final FirebaseAnalytics sInstance = new FirebaseAnalytics();

	private FirebaseAnalytics() {
	}

	public static FirebaseAnalytics getInstance(Context context) {
		return sInstance;
	}

	public void logEvent(String name, Bundle params) {
	}
}
