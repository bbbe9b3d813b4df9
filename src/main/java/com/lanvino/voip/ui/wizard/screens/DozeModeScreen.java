package com.lanvino.voip.ui.wizard.screens;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.lanvino.common.uiframework.annotations.Layout;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.wizard.misc.EWizardScreenList;
import com.lanvino.voip.ui.wizard.presenters.WizardCoordinatorPresenter;

/**
 * Asks the user to exempt the app from battery optimisation, so that calls reach it while the\n * device sleeps: the right button opens the system's battery optimisation settings.
 */
@Layout(R.layout.wizard_permission_layout)
public class DozeModeScreen extends WizardPageScreen<WizardCoordinatorPresenter> {

	@Override
	public void onCreate(@Nullable Bundle config) {
		super.onCreate(config);
		setTexts(R.string.tDozeModeTitle, R.string.tDozeModeText, R.string.tSkip, R.string.tOpenSettings);
	}

	@Override
	protected void onRightClicked() {
		getActivity().startActivity(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
		pageDone(EWizardScreenList.PAGE_NEXT);
	}

	@NonNull
	@Override
	public Class<WizardCoordinatorPresenter> getPresenterClass() {
		return WizardCoordinatorPresenter.class;
	}
}
