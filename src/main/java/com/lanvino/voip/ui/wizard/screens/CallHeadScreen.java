package com.lanvino.voip.ui.wizard.screens;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.lanvino.common.uiframework.annotations.Layout;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.wizard.misc.EWizardScreenList;
import com.lanvino.voip.ui.wizard.presenters.WizardCoordinatorPresenter;

/**
 * Asks the user to let the app draw over other apps, for the call head shown during a call: the\n * right button opens the system's setting for this app.
 */
@Layout(R.layout.wizard_permission_layout)
public class CallHeadScreen extends WizardPageScreen<WizardCoordinatorPresenter> {

	@Override
	public void onCreate(@Nullable Bundle config) {
		super.onCreate(config);
		setTexts(R.string.tCallHeadTitle, R.string.tCallHeadText, R.string.tSkip, R.string.tOpenSettings);
	}

	@Override
	protected void onRightClicked() {
		getActivity().startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getActivity().getPackageName())));
		pageDone(EWizardScreenList.PAGE_NEXT);
	}

	@NonNull
	@Override
	public Class<WizardCoordinatorPresenter> getPresenterClass() {
		return WizardCoordinatorPresenter.class;
	}
}
