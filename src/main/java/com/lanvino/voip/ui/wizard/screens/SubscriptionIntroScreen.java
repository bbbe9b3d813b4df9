/*
 * Shows the subscription notice on the shared permission layout and reports each button press to
 * the wizard coordinator as a page result, which decides whether the plans follow or the app ends.
 */
package com.lanvino.voip.ui.wizard.screens;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.lanvino.common.uiframework.annotations.Layout;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.wizard.misc.EWizardScreenList;
import com.lanvino.voip.ui.wizard.presenters.WizardCoordinatorPresenter;

/**
 * Tells the user that the app needs a subscription: continue leads to the plans, exit leaves the
 * app.
 */
@Layout(R.layout.wizard_permission_layout)
public class SubscriptionIntroScreen extends WizardPageScreen<WizardCoordinatorPresenter> {

	@Override
	public void onCreate(@Nullable Bundle config) {
		super.onCreate(config);
		// Left is exit and right is continue, matching the PAGE_KILL and PAGE_NEXT results sent
		// below.
		setTexts(R.string.tSubscriptionIntroTitle, R.string.tSubscriptionIntroText, R.string.tExit, R.string.tContinue);
	}

	@Override
	protected void onLeftClicked() {
		// Replaces the base default, where left skips with PAGE_NEXT.
		pageDone(EWizardScreenList.PAGE_KILL);
	}

	@Override
	protected void onRightClicked() {
		pageDone(EWizardScreenList.PAGE_NEXT);
	}

	@NonNull
	@Override
	public Class<WizardCoordinatorPresenter> getPresenterClass() {
		return WizardCoordinatorPresenter.class;
	}
}
