/*
 * Shows a data collection notice as a wizard page whose only way on is Continue. Continuing stores
 * DataCollectionScreenComplete as true in the settings and then moves to the next page.
 */
package com.lanvino.voip.ui.wizard.screens;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.uiframework.annotations.Layout;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.wizard.misc.EWizardScreenList;
import com.lanvino.voip.ui.wizard.presenters.WizardCoordinatorPresenter;

/**
 * Tells the user which usage data the app collects; continuing records that the screen was
 * completed, so it is not shown again.
 */
@Layout(R.layout.wizard_permission_layout)
public class DataCollectionScreen extends WizardPageScreen<WizardCoordinatorPresenter> {

	@Override
	public void onCreate(@Nullable Bundle config) {
		super.onCreate(config);
		setTexts(R.string.tDataCollectionTitle, R.string.tDataCollectionText, R.string.tSkip, R.string.tContinue);
		// Skip stays hidden but keeps its place, so only the right button leaves the page.
		mLeftButton.setVisibility(View.INVISIBLE);
	}

	@Override
	protected void onRightClicked() {
		// The flag is stored before the page is left, so it is already set when the next page
		// starts.
		Controllers.get().settings.set(ESetting.DataCollectionScreenComplete, true);
		pageDone(EWizardScreenList.PAGE_NEXT);
	}

	@NonNull
	@Override
	public Class<WizardCoordinatorPresenter> getPresenterClass() {
		return WizardCoordinatorPresenter.class;
	}
}
