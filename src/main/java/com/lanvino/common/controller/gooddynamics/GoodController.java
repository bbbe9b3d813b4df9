/*
 * Waits for the Good container's first authorization, then switches the controller given at start
 * to the container's storage. The subscription is made in onStartCtrl and handed to dispose in
 * onDestroyCtrl.
 */
package com.lanvino.common.controller.gooddynamics;

import android.content.Context;
import android.support.annotation.NonNull;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.RCtrlBase;
import com.lanvino.common.util.Log;

import io.reactivex.disposables.Disposable;

/**
 * Moves every controller to the Good container's storage once the container authorizes the app.
 */
@Deprecated
public class GoodController extends RCtrlBase<IGoodControllerObserver, IGoodController> implements IGoodController {

	private static final String TAG = "GoodController";

	private Disposable mAuthorizedDisposable;

	public GoodController(@NonNull Context context) {
		super(context);
	}

	@Override
	public void onStartCtrl(IController controller) {
		super.onStartCtrl(controller);
		// The subject starts at false, so the filter drops that first value. firstElement then
		// fires at most once, on the first true, and completes.
		mAuthorizedDisposable = GoodEventHandler.get().getAuthorizedObservable()
				.filter(authorized -> authorized)
				.firstElement()
				.subscribe(authorized -> {
					Log.i(TAG, "switching to the container's storage");
					// The switch runs on the thread that emitted the authorization.
					controller.switchStorage(true);
				});
	}

	@Override
	public void onDestroyCtrl() {
		dispose(mAuthorizedDisposable);
		super.onDestroyCtrl();
	}

	@Override
	public IGoodController getEvents() {
		return this;
	}
}
