// Stand-in for Firebase's FirebaseApp (no registry here serves Firebase): the app's start call; there is
// no Firebase service behind it.
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {

	private FirebaseApp() {
	}

	public static FirebaseApp initializeApp(Context context) {
		return new FirebaseApp();
	}
}
