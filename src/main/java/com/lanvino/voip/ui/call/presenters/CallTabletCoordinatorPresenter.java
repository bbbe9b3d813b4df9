package com.lanvino.voip.ui.call.presenters;

import android.support.annotation.IdRes;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.SparseArray;
import android.view.View;

import com.lanvino.common.controller.phone.callsapi.CallInfo;
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.call.helpers.ViewProperties;

/**
 * The tablet coordinator: besides the call screen it shows the incoming-call popup and the
 * minibar's transfer button, whose state it decides as {@link ViewProperties}.
 */
public class CallTabletCoordinatorPresenter extends CallPhoneCoordinatorPresenter {

	public enum TabletEvents implements IPresenterEventTypeEnum {
		/** The view properties of {@link #VIEWS} were worked out again. */
		VIEW_PROPERTIES_UPDATED
	}

	/** The views whose properties this presenter decides. */
	public static final int[] VIEWS = {
			R.id.call_screen_incoming_popup,
			R.id.call_screen_incoming_popup_answer,
			R.id.call_activity_minibar_transfer
	};

	private final SparseArray<ViewProperties> mViewProperties = new SparseArray<>();

	@MainThread
	@Override
	protected void onCallsChanged() {
		super.onCallsChanged();
		for (int id : VIEWS) {
			updateViewProperties(id);
		}
		firePresenterEvent(TabletEvents.VIEW_PROPERTIES_UPDATED);
	}

	@NonNull
	public ViewProperties getViewProperties(@IdRes int id) {
		ViewProperties properties = mViewProperties.get(id);
		if (properties == null) {
			properties = new ViewProperties();
			mViewProperties.put(id, properties);
		}
		return properties;
	}

	/**
	 * Works out the view's properties from the calls.
	 */
	protected void updateViewProperties(@IdRes int id) {
		ViewProperties properties = getViewProperties(id);
		CallInfo incoming = getIncomingCall();
		if (id == R.id.call_screen_incoming_popup) {
			properties.setVisibility(incoming != null ? View.VISIBLE : View.GONE);
		} else if (id == R.id.call_screen_incoming_popup_answer) {
			properties.setVisibility(View.VISIBLE);
			properties.setEnabled(incoming != null);
		} else if (id == R.id.call_activity_minibar_transfer) {
			properties.setEnabled(!isTransferDisabled());
		}
	}

	/**
	 * The call ringing here, or null.
	 */
	@Nullable
	public CallInfo getIncomingCall() {
		CallInfo call = mControllers.phone.getCallsApi().getMostImportantCall();
		return call != null && call.getState() == CallInfo.ECallState.INCOMING ? call : null;
	}

	/**
	 * Answers the call ringing here, also while the keypad is over the call screen.
	 */
	public void answer() {
		CallInfo call = getIncomingCall();
		if (call != null) {
			mControllers.phone.answer(call.getCallId());
		}
	}

	/**
	 * Only a connected call can be sent on.
	 */
	public boolean isTransferDisabled() {
		CallInfo call = mControllers.phone.getCallsApi().getActiveCall();
		return call == null || call.getState() != CallInfo.ECallState.ACTIVE;
	}
}
