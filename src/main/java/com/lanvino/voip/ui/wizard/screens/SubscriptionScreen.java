package com.lanvino.voip.ui.wizard.screens;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.widget.TextView;

import com.lanvino.common.uiframework.annotations.InjectView;
import com.lanvino.common.uiframework.annotations.Layout;
import com.lanvino.common.uiframework.presenters.PresenterEvent;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.wizard.misc.EWizardScreenList;
import com.lanvino.voip.ui.wizard.presenters.SubscriptionPresenter;

/**
 * The subscription plans: the left button buys the monthly one, the right the yearly one, each
 * showing its price. The page goes on once the app is licensed; a purchase the store did not
 * take is reported in the status line and the page stays.
 */
@Layout(R.layout.wizard_subscription_screen)
public class SubscriptionScreen extends WizardPageScreen<SubscriptionPresenter> {

	@InjectView(R.id.wizard_subscription_status)
	private TextView mStatus;

	@Override
	public void onCreate(@Nullable Bundle config) {
		super.onCreate(config);
		mTitle.setText(R.string.tSubscriptionTitle);
		mText.setText(R.string.tSubscriptionText);
		mLeftButton.setText(getString(R.string.tSubscribeMonthly, getPresenter().getPriceMonthly()));
		mRightButton.setText(getString(R.string.tSubscribeYearly, getPresenter().getPriceYearly()));
	}

	@Override
	public void onStart(@Nullable Bundle config) {
		super.onStart(config);
		getPresenter().subscribe(this);
	}

	@Override
	public void onStop(boolean isFinishing) {
		super.onStop(isFinishing);
		getPresenter().unsubscribe();
	}

	@Override
	public void onDestroy(boolean isFinishing) {
		super.onDestroy(isFinishing);
		destroyPresenter();
	}

	@Override
	public void onPresenterEvent(@NonNull PresenterEvent event) {
		if (event.getType() == SubscriptionPresenter.Events.SUBSCRIBED) {
			pageDone(EWizardScreenList.PAGE_NEXT);
		}
	}

	@Override
	protected void onLeftClicked() {
		getPresenter().subscribeMonthly(getActivity());
		showIfNotPaid();
	}

	@Override
	protected void onRightClicked() {
		getPresenter().subscribeYearly(getActivity());
		showIfNotPaid();
	}

	private void showIfNotPaid() {
		if (!getPresenter().isSubscribed()) {
			mStatus.setText(R.string.tSubscriptionNotPaid);
		}
	}

	@NonNull
	@Override
	public Class<SubscriptionPresenter> getPresenterClass() {
		return SubscriptionPresenter.class;
	}
}
