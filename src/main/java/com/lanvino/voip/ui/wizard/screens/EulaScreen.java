/*
 * Shows the licence agreement with Decline on the left and Accept on the right. Accept stores the
 * acceptance through WizardManager and moves to the next page. Decline ends the wizard with
 * PAGE_KILL.
 */
package com.lanvino.voip.ui.wizard.screens;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.lanvino.common.uiframework.annotations.Layout;
import com.lanvino.common.uireusable.wizard.WizardManager;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.wizard.misc.EWizardScreenList;
import com.lanvino.voip.ui.wizard.presenters.WizardCoordinatorPresenter;

/**
 * The licence agreement: accepting it records the acceptance and goes on; declining it leaves the
 * app.
 */
@Layout(R.layout.wizard_permission_layout)
public class EulaScreen extends WizardPageScreen<WizardCoordinatorPresenter> {

	@Override
	public void onCreate(@Nullable Bundle config) {
		super.onCreate(config);
		setTexts(R.string.tEulaTitle, R.string.tEulaText, R.string.tDecline, R.string.tAccept);
	}

	@Override
	protected void onLeftClicked() {
		// Declining stores nothing and asks the coordinator to end the wizard.
		pageDone(EWizardScreenList.PAGE_KILL);
	}

	@Override
	protected void onRightClicked() {
		// The acceptance is stored before the page is left, so the next page starts after it.
		WizardManager.setEulaAccepted(getActivity());
		pageDone(EWizardScreenList.PAGE_NEXT);
	}

	@NonNull
	@Override
	public Class<WizardCoordinatorPresenter> getPresenterClass() {
		return WizardCoordinatorPresenter.class;
	}
}
