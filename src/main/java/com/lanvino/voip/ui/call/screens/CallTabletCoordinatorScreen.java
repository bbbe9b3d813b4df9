/*
 * Tablet form of the phone coordinator screen. On creation it shows the minibar. When the
 * presenter reports VIEW_PROPERTIES_UPDATED, it reapplies the presenter's stored properties to
 * each view id in CallTabletCoordinatorPresenter.VIEWS. A tap on the minibar's transfer button
 * opens the current call screen's transfer dialog, and a tap on the popup's answer button answers
 * through the presenter.
 */
package com.lanvino.voip.ui.call.screens;

import android.os.Bundle;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import com.lanvino.common.uiframework.annotations.Clickable;
import com.lanvino.common.uiframework.annotations.InjectView;
import com.lanvino.common.uiframework.annotations.Layout;
import com.lanvino.common.uiframework.presenters.PresenterEvent;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.call.presenters.CallTabletCoordinatorPresenter;

/**
 * The call activity's first screen on tablets: the phone coordinator with the incoming-call popup
 * and a minibar that holds the transfer button.
 */
@Layout(R.layout.call_activity_coordinator_v2)
public class CallTabletCoordinatorScreen<P extends CallTabletCoordinatorPresenter> extends CallPhoneCoordinatorScreen<P> {

	/**
	 * onClick below tells these two views apart by view id, not by these field references.
	 */
	@Clickable
	@InjectView(R.id.call_activity_minibar_transfer)
	private View mTransfer;
	@Clickable
	@InjectView(R.id.call_screen_incoming_popup_answer)
	private View mAnswer;

	@NonNull
	@Override
	@SuppressWarnings("unchecked")
	public Class<? extends P> getPresenterClass() {
		// The cast is unchecked, so a subclass that narrows P still returns this class unless it
		// overrides the method.
		return (Class<? extends P>) CallTabletCoordinatorPresenter.class;
	}

	@MainThread
	@Override
	public void onCreate(@Nullable Bundle config) {
		super.onCreate(config);
		getLayout().findViewById(R.id.call_activity_minibar).setVisibility(View.VISIBLE);
	}

	@Override
	public void onPresenterEvent(@NonNull PresenterEvent event) {
		super.onPresenterEvent(event);
		if (event.getType() == CallTabletCoordinatorPresenter.TabletEvents.VIEW_PROPERTIES_UPDATED) {
			for (int id : CallTabletCoordinatorPresenter.VIEWS) {
				getPresenter().getViewProperties(id).applyTo(getLayout().findViewById(id));
			}
		}
	}

	@Override
	public void onClick(@NonNull View view) {
		// If there is no call screen, a transfer tap fails both checks and does nothing, because
		// its id never matches the answer id.
		CallPhoneScreen<?> callScreen = getCallScreen();
		if (view.getId() == R.id.call_activity_minibar_transfer && callScreen != null) {
			callScreen.showTransferDialog();
		} else if (view.getId() == R.id.call_screen_incoming_popup_answer) {
			getPresenter().answer();
		}
	}
}
