package com.lanvino.common.controller.gooddynamics;

import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.outside.mdm.MdmHost;

import io.reactivex.Observable;
import io.reactivex.subjects.BehaviorSubject;

/**
 * Receives the Good Dynamics container's events. Created early (before the settings are read), it
 * registers with the container in Good builds; other builds have no container and are never
 * authorized.
 */
public final class GoodEventHandler implements MdmHost.AuthorizationListener {

	private static final String TAG = "GoodEventHandler";
	private static GoodEventHandler sInstance;

	private final BehaviorSubject<Boolean> mAuthorized = BehaviorSubject.createDefault(false);

	private GoodEventHandler() {
		// The build flavour alone decides; no context is needed (or there yet).
		if (Utils.Build.isGoodDynamicsBuild(null)) {
			MdmHost.get().setAuthorizationListener(this);
		}
	}

	public static synchronized GoodEventHandler get() {
		if (sInstance == null) {
			sInstance = new GoodEventHandler();
		}
		return sInstance;
	}

	@Override
	public void onAuthorized() {
		Log.i(TAG, "authorized by the container");
		mAuthorized.onNext(true);
	}

	/**
	 * Emits the current authorization, then each change.
	 */
	public Observable<Boolean> getAuthorizedObservable() {
		return mAuthorized.hide();
	}
}
