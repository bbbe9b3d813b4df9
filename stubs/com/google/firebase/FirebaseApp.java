// Stand-in for Firebase's FirebaseApp (no registry here serves Firebase): the app's start call, and the
// default app it makes; there is no Firebase service behind it.
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {

	private static FirebaseApp sDefault;

	private final Context mContext;

	private FirebaseApp(Context context) {
		mContext = context.getApplicationContext();
	}

	public static synchronized FirebaseApp initializeApp(Context context) {
		if (sDefault == null) {
			sDefault = new FirebaseApp(context);
		}
		return sDefault;
	}

	/** The default app; initializeApp must have been called. */
	public static synchronized FirebaseApp getInstance() {
		if (sDefault == null) {
			throw new IllegalStateException("Default FirebaseApp is not initialized");
		}
		return sDefault;
	}

	public Context getApplicationContext() {
		return mContext;
	}
}
