/*
 * Shows a wizard page whose only way on is Continue. It sets the shared permission layout's texts,
 * hides the skip button, and hands the next step to the wizard coordinator.
 */
package com.lanvino.voip.ui.shared.migration;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import com.lanvino.common.uiframework.annotations.Layout;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.wizard.misc.EWizardScreenList;
import com.lanvino.voip.ui.wizard.presenters.WizardCoordinatorPresenter;
import com.lanvino.voip.ui.wizard.screens.WizardPageScreen;

/**
 * The import from an earlier installation: it says whether one was found and goes on.
 */
@Layout(R.layout.wizard_permission_layout)
public class ImportScreen extends WizardPageScreen<WizardCoordinatorPresenter> {

	@Override
	public void onCreate(@Nullable Bundle config) {
		super.onCreate(config);
		setTexts(R.string.tImportTitle, R.string.tImportText, R.string.tSkip, R.string.tContinue);
		// INVISIBLE, not GONE, so the button keeps its place and the layout does not shift.
		mLeftButton.setVisibility(View.INVISIBLE);
	}

	@Override
	protected void onRightClicked() {
		// Continue only moves to the next wizard page.
		pageDone(EWizardScreenList.PAGE_NEXT);
	}

	@NonNull
	@Override
	public Class<WizardCoordinatorPresenter> getPresenterClass() {
		return WizardCoordinatorPresenter.class;
	}
}
