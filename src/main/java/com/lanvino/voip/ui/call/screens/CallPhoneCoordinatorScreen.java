/*
 * Hosts the call screen in a nested ScreenManager. onCreate builds the manager over the injected
 * container and goes to CALL. Each later lifecycle callback passes the matching activity state on
 * to the nested manager: after the super call on the way up, before it on the way down. The
 * presenter is subscribed only between onStart and onStop, and in that span its CLOSE event
 * finishes the activity and SHOW_TOAST shows a long toast.
 */
package com.lanvino.voip.ui.call.screens;

import android.os.Bundle;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.ViewGroup;

import com.lanvino.common.uiframework.activities.EActivityState;
import com.lanvino.common.uiframework.annotations.InjectView;
import com.lanvino.common.uiframework.annotations.Layout;
import com.lanvino.common.uiframework.presenters.PresenterEvent;
import com.lanvino.common.uiframework.screens.AbstractScreen;
import com.lanvino.common.uiframework.screens.ScreenManager;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.call.misc.ECallScreenList;
import com.lanvino.voip.ui.call.presenters.CallPhoneCoordinatorPresenter;

/**
 * The call activity's first screen: it holds the call screen in its container (passing its
 * lifecycle on) and closes the activity when no call is left.
 */
@Layout(R.layout.call_activity_coordinator_v2)
public class CallPhoneCoordinatorScreen<P extends CallPhoneCoordinatorPresenter> extends AbstractScreen<P> {

	@InjectView(R.id.call_activity_screen_container)
	private ViewGroup mContainer;

	private ScreenManager mCallScreens;

	@NonNull
	@Override
	@SuppressWarnings("unchecked")
	public Class<? extends P> getPresenterClass() {
		return (Class<? extends P>) CallPhoneCoordinatorPresenter.class;
	}

	@MainThread
	@Override
	public void onCreate(@Nullable Bundle config) {
		super.onCreate(config);
		// Relies on super.onCreate having injected mContainer; every later callback uses this
		// manager, so onCreate must run first.
		mCallScreens = new ScreenManager(getActivity(), mContainer);
		mCallScreens.setActivityState(EActivityState.CREATED, false);
		// The screen's own config bundle is handed on to the call screen.
		mCallScreens.flow(config).goTo(ECallScreenList.CALL);
	}

	@MainThread
	@Override
	public void onStart(@Nullable Bundle config) {
		super.onStart(config);
		mCallScreens.setActivityState(EActivityState.STARTED, false);
		// Subscribing can fire CLOSE at once when there is no call, finishing the activity before
		// it is ever resumed.
		getPresenter().subscribe(this);
	}

	@MainThread
	@Override
	public void onResume() {
		super.onResume();
		mCallScreens.setActivityState(EActivityState.RESUMED, false);
	}

	@MainThread
	@Override
	public void onPause(boolean isFinishing) {
		mCallScreens.setActivityState(EActivityState.PAUSED, isFinishing);
		super.onPause(isFinishing);
	}

	@MainThread
	@Override
	public void onStop(boolean isFinishing) {
		// The reverse of onStart: no presenter event arrives while the nested screens are
		// stopping.
		getPresenter().unsubscribe();
		mCallScreens.setActivityState(EActivityState.STOPPED, isFinishing);
		super.onStop(isFinishing);
	}

	@MainThread
	@Override
	public void onDestroy(boolean isFinishing) {
		mCallScreens.setActivityState(EActivityState.DESTROYED, isFinishing);
		super.onDestroy(isFinishing);
		if (isFinishing) {
			// The presenter is dropped only when the activity finishes; with isFinishing false it
			// is kept.
			destroyPresenter();
		}
	}

	/** Back leaves the keypad for the call screen. */
	@Override
	public boolean onBackPressed(boolean up) {
		// Back is handled here only if the nested manager used it; the up flag is ignored.
		return mCallScreens.onBackPressed();
	}

	/**
	 * The call screen shown in the container, or null (also while the keypad is over it).
	 */
	@Nullable
	protected CallPhoneScreen<?> getCallScreen() {
		AbstractScreen<?> screen = mCallScreens.getCurrentScreen();
		return screen instanceof CallPhoneScreen ? (CallPhoneScreen<?>) screen : null;
	}

	@Override
	public void onPresenterEvent(@NonNull PresenterEvent event) {
		if (event.getType() == CallPhoneCoordinatorPresenter.Events.CLOSE) {
			getActivity().finish();
		} else if (event.getType() == CallPhoneCoordinatorPresenter.Events.SHOW_TOAST) {
			// The presenter sends the toast text as a String, "" when the bundle has no text.
			toastLong((String) event.getData());
		}
	}
}
