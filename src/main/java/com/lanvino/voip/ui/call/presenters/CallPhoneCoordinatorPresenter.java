package com.lanvino.voip.ui.call.presenters;

import android.os.Bundle;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.lanvino.common.controller.coordinatedevents.CoordinatedEventListener;
import com.lanvino.common.controller.coordinatedevents.CoordinatedEventType;
import com.lanvino.common.controller.phone.callsapi.CallInfo;
import com.lanvino.common.controller.phone.callsapi.CallsApiAdapter;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.uiframework.presenters.AbstractPresenter;
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum;

/**
 * The call activity's coordinator: while its screen shows, it takes the coordinated events (the
 * main coordinator is away) and closes the call UI once the last call ended, or at once when
 * there is no call.
 */
public class CallPhoneCoordinatorPresenter extends AbstractPresenter implements CoordinatedEventListener {

	public enum Events implements IPresenterEventTypeEnum {
		/** No call is left: the call UI goes away. */
		CLOSE,
		/** Data: the text to show. */
		SHOW_TOAST
	}

	private final CallsApiAdapter mCallsListener = new CallsApiAdapter() {
		@Override
		public void onNewCall(@NonNull CallInfo newCall, boolean outgoing) {
			onCallsChanged();
		}

		@Override
		public void onCallUpdated(@NonNull CallInfo updatedCall) {
			onCallsChanged();
		}

		@Override
		public void onActiveCallChanged(@NonNull CallInfo activeCall) {
			onCallsChanged();
		}

		@Override
		public void onCallEnded(@NonNull CallInfo endedCall, boolean hasNoMoreCalls) {
			if (hasNoMoreCalls) {
				firePresenterEvent(Events.CLOSE);
			} else {
				onCallsChanged();
			}
		}
	};

	@MainThread
	@Override
	protected void onSubscribe() {
		super.onSubscribe();
		BriaGraph.INSTANCE.getCoordinatedEventAggregatorListenerSide().setCoordinatedEventListener(this);
		mControllers.phone.getCallsApi().addListener(mCallsListener);
		if (mControllers.phone.getCallCount() == 0) {
			firePresenterEvent(Events.CLOSE);
		} else {
			onCallsChanged();
		}
	}

	@MainThread
	@Override
	protected void onUnsubscribe() {
		super.onUnsubscribe();
		BriaGraph.INSTANCE.getCoordinatedEventAggregatorListenerSide().removeCoordinatedEventListener(this);
		mControllers.phone.getCallsApi().removeListener(mCallsListener);
	}

	/**
	 * A call began, changed or ended while others go on.
	 */
	@MainThread
	protected void onCallsChanged() {
	}

	/**
	 * Toasts are shown here; the other events are for the main screens.
	 */
	@Override
	public void onCoordinatedEvent(CoordinatedEventType type, @Nullable Bundle data) {
		if (type == CoordinatedEventType.SHOW_TOAST_EVENT && data != null) {
			firePresenterEvent(Events.SHOW_TOAST, data.getString("SHOW_TOAST_KEY", ""));
		} else {
			debug("Coordinated event not for the call screens: " + type);
		}
	}
}
