package com.lanvino.voip.ui.wizard.screens;

import com.lanvino.common.uiframework.annotations.Layout;
import com.lanvino.common.uiframework.presenters.AbstractPresenter;
import com.lanvino.voip.R;

/**
 * The phone-state permission asked in the subscription flow, which ties the subscription to the
 * device.
 */
@Layout(R.layout.wizard_permission_layout)
public class SubscriptionPhoneStateScreen<P extends AbstractPresenter> extends PhoneStateScreen<P> {

	@Override
	protected int getExplanationId() {
		return R.string.tSubscriptionPhoneStateText;
	}
}
