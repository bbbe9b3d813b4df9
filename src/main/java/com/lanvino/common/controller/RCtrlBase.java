package com.lanvino.common.controller;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.lanvino.common.controller.coordinatedevents.CoordinatedEventType;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.sdkwrapper.SipStackManager;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.IObservable;
import com.lanvino.common.util.SyncObservableDelegate;

import io.reactivex.disposables.Disposable;

/**
 * Base of every controller that Controller creates. Each subclass has a public (Context)
 * constructor, since Controller builds it by reflection, and is then taken through the lifecycle
 * that Controller drives: onStartCtrl (all controllers exist), onStackManagerInitialized (the SIP
 * stack exists), onReadyCtrl, onAppInForeground/onAppInBackground, switchStorage, and at shutdown
 * onDetach then onDestroyCtrl. Overrides call super.
 */
public abstract class RCtrlBase<O, E> implements IRealCtrlBase<O, E> {

	private final Context mContext;
	private final SyncObservableDelegate<O> mObservers = new SyncObservableDelegate<>();

	private volatile IController mController;
	private volatile SipStackManager mStackManager;
	private volatile boolean mStarted;
	// The app counts as in the background until told otherwise, as BackgroundOrForegroundObservable
	// starts out.
	private volatile boolean mAppInBackground = true;

	public RCtrlBase(@NonNull Context context) {
		mContext = context;
	}

	@NonNull
	public Context getContext() {
		return mContext;
	}

	/**
	 * The main controller, through which the other controllers are reached; null before
	 * onStartCtrl.
	 */
	public IController getController() {
		return mController;
	}

	/**
	 * Null until the SIP stack is initialized, and again once the controller is destroyed.
	 */
	@Nullable
	public SipStackManager getStackManager() {
		return mStackManager;
	}

	/**
	 * True from onStartCtrl until onDestroyCtrl.
	 */
	public boolean isControllerStarted() {
		return mStarted;
	}

	public boolean isAppInBackground() {
		return mAppInBackground;
	}

	/**
	 * Called once every controller has been constructed, so the others can be looked up here.
	 */
	public void onStartCtrl(IController controller) {
		mController = controller;
		mStarted = true;
	}

	public void onStackManagerInitialized(@NonNull SipStackManager manager) {
		mStackManager = manager;
	}

	/**
	 * Called once every controller has seen the stack manager.
	 */
	public void onReadyCtrl() {
	}

	public void onAppInForeground() {
		mAppInBackground = false;
	}

	public void onAppInBackground() {
		mAppInBackground = true;
	}

	/**
	 * @param useGoodDeviceStorage true to move to the Good container's storage, false to move back
	 */
	public void switchStorage(boolean useGoodDeviceStorage) {
	}

	/**
	 * First shutdown pass, run on every controller before any is destroyed: let go of the other
	 * controllers.
	 */
	public void onDetach() {
	}

	public void onDestroyCtrl() {
		mStarted = false;
		mStackManager = null;
	}

	@Override
	public IObservable<O> getObservable() {
		return mObservers;
	}

	/**
	 * Delivers one notification to every attached observer, on the calling thread.
	 */
	protected void notifyObserver(INotificationAction<O> action) {
		mObservers.notifyObservers(action);
	}

	/**
	 * Publishes a coordinated event (for instance a toast for the screens) through the graph's aggregator.
	 */
	protected void sendCoordinatedEvent(CoordinatedEventType type, @Nullable Bundle data) {
		BriaGraph.INSTANCE.getCoordinatedEventAggregatorPublishSide().sendCoordinatedEvent(type, data);
	}

	protected void dispose(@Nullable Disposable disposable) {
		if (disposable != null) {
			disposable.dispose();
		}
	}
}
