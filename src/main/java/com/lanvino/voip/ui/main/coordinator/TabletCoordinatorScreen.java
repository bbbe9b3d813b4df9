package com.lanvino.voip.ui.main.coordinator;

import android.os.Bundle;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.TextView;

import com.lanvino.common.uiframework.annotations.InjectView;
import com.lanvino.common.uiframework.annotations.Layout;
import com.lanvino.common.uiframework.presenters.PresenterEvent;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.main.dialer.AccountInfo;

/**
 * The main activity's first screen on tablets: the phone coordinator with a header naming the
 * primary account and its registration status.
 */
@Layout(R.layout.main_coordinator)
public class TabletCoordinatorScreen extends PhoneCoordinatorScreen<TabletCoordinatorPresenter> {

	@InjectView(R.id.main_coordinator_account)
	private TextView mAccount;

	@NonNull
	@Override
	public Class<TabletCoordinatorPresenter> getPresenterClass() {
		return TabletCoordinatorPresenter.class;
	}

	@MainThread
	@Override
	public void onStart(@Nullable Bundle config) {
		super.onStart(config);
		mAccount.setVisibility(View.VISIBLE);
		getPresenter().updateAccountInfo();
	}

	@Override
	public void onPresenterEvent(@NonNull PresenterEvent event) {
		super.onPresenterEvent(event);
		if (event.getType() == AbstractMainCoordinatorPresenter.Events.ACCOUNT_INFO_UPDATED) {
			AccountInfo info = (AccountInfo) event.getData();
			mAccount.setText(info.accountName + "  " + info.accountStatus);
		}
	}
}
