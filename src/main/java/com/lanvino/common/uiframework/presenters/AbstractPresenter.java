package com.lanvino.common.uiframework.presenters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.CallSuper;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.Observables;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.network.INetworkObserver;
import com.lanvino.common.uiframework.screens.AbstractScreen;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.ThreadExecutors;

import java.util.Set;

import io.reactivex.disposables.Disposable;

/**
 * Keeps a screen's state and logic. Presenters are built by {@link PresenterManager} from their
 * class (no-arg constructor) and outlive their screens; a screen subscribes while it wants
 * events, and events fired while no screen is subscribed are dropped.
 */
public abstract class AbstractPresenter {

	protected final Controllers mControllers = Controllers.get();
	protected final Observables mObservables = Observables.get();
	protected final AbstractPresenterLazies mLazy = new AbstractPresenterLazies(this);

	private final Handler mMainHandler = new Handler(Looper.getMainLooper());
	/**
	 * The subscribed screen, or null.
	 */
	@Nullable
	protected AbstractScreen mObserver;

	/**
	 * Called once, when the presenter is built.
	 */
	@MainThread
	@CallSuper
	public void onCreate() {
	}

	/**
	 * Called once, when the presenter is dropped.
	 */
	@MainThread
	@CallSuper
	public void onDestroy() {
		unsubscribe();
		mMainHandler.removeCallbacksAndMessages(null);
	}

	/**
	 * Events fired from now on reach the screen, until {@link #unsubscribe()}.
	 */
	@MainThread
	public void subscribe(@NonNull AbstractScreen screen) {
		if (mObserver != null) {
			unsubscribe();
		}
		mObserver = screen;
		onSubscribe();
	}

	@MainThread
	public void unsubscribe() {
		if (mObserver != null) {
			onUnsubscribe();
			mObserver = null;
		}
	}

	@CallSuper
	protected void onSubscribe() {
	}

	@CallSuper
	protected void onUnsubscribe() {
	}

	public void onActivityResult(Activity activity, int requestCode, int resultCode, @Nullable Intent data) {
	}

	/**
	 * Runs the continuation that a permission request of the helper left for this request code.
	 */
	@CallSuper
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		boolean allGranted = grantResults.length > 0;
		for (int result : grantResults) {
			allGranted &= result == PackageManager.PERMISSION_GRANTED;
		}
		mLazy.getPermissionHelper().handlePermissionResult(requestCode, allGranted);
	}

	protected void firePresenterEvent(@NonNull IPresenterEventTypeEnum type) {
		firePresenterEvent(type, null);
	}

	/**
	 * Delivers the event to the subscribed screen on the main thread: at once when called there,
	 * otherwise posted.
	 */
	protected void firePresenterEvent(@NonNull IPresenterEventTypeEnum type, @Nullable Object data) {
		final PresenterEvent event = new PresenterEvent(type, data);
		if (Looper.myLooper() == Looper.getMainLooper()) {
			deliver(event);
		} else {
			mMainHandler.post(() -> deliver(event));
		}
	}

	protected void firePresenterEvent(@NonNull IPresenterEventTypeEnum type, @Nullable Object data, int delayMs) {
		final PresenterEvent event = new PresenterEvent(type, data);
		mMainHandler.postDelayed(() -> deliver(event), delayMs);
	}

	@SuppressWarnings("unchecked")
	private void deliver(@NonNull PresenterEvent event) {
		if (mObserver != null) {
			mObserver.onPresenterEvent(event);
		}
	}

	@NonNull
	public Context getContext() {
		return BriaGraph.INSTANCE.getApplication();
	}

	@NonNull
	public Resources getResources() {
		return getContext().getResources();
	}

	/**
	 * The encoded colour of the screens' toolbar (the nav bar colour setting).
	 */
	public String getToolbarColor() {
		return mControllers.settings.getStr(ESetting.ColorNavBar);
	}

	@NonNull
	public String getString(@StringRes int id) {
		return getContext().getString(id);
	}

	@NonNull
	public String getString(@StringRes int id, Object... args) {
		return getContext().getString(id, args);
	}

	/**
	 * Requests one permission through the subscribed screen; see {@link #requestMultiplePermissions}.
	 */
	protected void requestOnePermission(@NonNull String permission, int requestCode, @NonNull String explanation) {
		if (mObserver != null) {
			mObserver.requestPermission(permission, requestCode, explanation);
		} else {
			Log.w(getClass().getSimpleName(), "No screen to request " + permission);
		}
	}

	/**
	 * Requests the permissions through the subscribed screen; the result comes back to
	 * {@link #onRequestPermissionsResult}. Without a subscribed screen nothing is asked.
	 */
	protected void requestMultiplePermissions(@NonNull Set<String> permissions, int requestCode, @NonNull String explanation) {
		if (mObserver != null) {
			mObserver.requestPermissions(permissions.toArray(new String[0]), requestCode, explanation);
		} else {
			Log.w(getClass().getSimpleName(), "No screen to request " + permissions);
		}
	}

	protected boolean isInTabletMode() {
		return mObserver != null && mObserver.isInTabletMode();
	}

	/**
	 * Runs the work off the main thread.
	 */
	protected void offloadLightWork(@NonNull Runnable work) {
		ThreadExecutors.scheduleLightWork(work);
	}

	/**
	 * Runs long work (storage, network) off the main thread.
	 */
	protected void offloadHeavyWork(@NonNull Runnable work) {
		ThreadExecutors.scheduleHeavyWork(work);
	}

	/**
	 * Whether accounts register only over Wi-Fi.
	 */
	protected boolean isWifiOnlyRegistration() {
		return mControllers.settings.getBool(ESetting.FeatureWifiOnlyRegistration);
	}

	protected boolean noWiFiConnectivity() {
		return BriaGraph.INSTANCE.getNetworkModule().getConnectionType() != INetworkObserver.ENetworkType.WIFI;
	}

	protected void post(@NonNull Runnable runnable) {
		mMainHandler.post(runnable);
	}

	protected void post(@NonNull Runnable runnable, long delayMs) {
		mMainHandler.postDelayed(runnable, delayMs);
	}

	protected void dispose(@Nullable Disposable disposable) {
		if (disposable != null && !disposable.isDisposed()) {
			disposable.dispose();
		}
	}

	protected void debug(@NonNull String message) {
		Log.d(getClass().getSimpleName(), message);
	}
}
