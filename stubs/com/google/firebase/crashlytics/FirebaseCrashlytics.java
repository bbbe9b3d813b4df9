// Stand-in for Firebase Crashlytics (no registry here serves Firebase): the calls the app makes to
// report non-fatal issues; there is no crash-reporting service behind it, so nothing is sent.
package com.google.firebase.crashlytics;

public class FirebaseCrashlytics {

	private static final FirebaseCrashlytics sInstance = new FirebaseCrashlytics();

	private FirebaseCrashlytics() {
	}

	public static FirebaseCrashlytics getInstance() {
		return sInstance;
	}

	public void recordException(Throwable throwable) {
	}

	public void log(String message) {
	}

	public void sendUnsentReports() {
	}
}
