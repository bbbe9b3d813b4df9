// Stand-in for Firebase's instance id (no registry here serves Firebase): the push token of the
// device. No push service is reachable here, so the device never gets a token.
package com.google.firebase.iid;

public class FirebaseInstanceId {

	private static final FirebaseInstanceId sInstance = new FirebaseInstanceId();

	private FirebaseInstanceId() {
	}

	public static FirebaseInstanceId getInstance() {
		return sInstance;
	}

	/** The current push token, or null while the device has none. */
	public String getToken() {
		return null;
	}
}
