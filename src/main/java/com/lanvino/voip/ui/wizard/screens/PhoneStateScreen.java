package com.lanvino.voip.ui.wizard.screens;

import android.Manifest;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.lanvino.common.uiframework.annotations.Layout;
import com.lanvino.common.uiframework.presenters.AbstractPresenter;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.wizard.misc.EWizardScreenList;
import com.lanvino.voip.ui.wizard.presenters.WizardCoordinatorPresenter;

/**
 * Asks for a permission (here the phone state): the right button asks the system, the left one
 * skips; the page goes on once the user answered. Subclasses name another permission and texts.
 */
@Layout(R.layout.wizard_permission_layout)
public class PhoneStateScreen<P extends AbstractPresenter> extends WizardPageScreen<P> {

	private static final int REQUEST_CODE = 11;

	@Override
	public void onCreate(@Nullable Bundle config) {
		super.onCreate(config);
		setTexts(getTitleId(), getExplanationId(), R.string.tSkip, R.string.tGrantPermission);
	}

	protected String getPermission() {
		return Manifest.permission.READ_PHONE_STATE;
	}

	protected int getTitleId() {
		return R.string.tPhoneStatePermissionTitle;
	}

	protected int getExplanationId() {
		return R.string.tPhoneStatePermissionText;
	}

	@Override
	protected void onRightClicked() {
		if (checkPermission(getPermission())) {
			pageDone(EWizardScreenList.PAGE_NEXT);
		} else {
			requestPermission(getPermission(), REQUEST_CODE, getString(getExplanationId()));
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		pageDone(EWizardScreenList.PAGE_NEXT);
	}

	@Override
	public void explanationDialogCancelled(int requestCode) {
		pageDone(EWizardScreenList.PAGE_NEXT);
	}

	@Override
	public void onDestroy(boolean isFinishing) {
		super.onDestroy(isFinishing);
		if (getPresenterClass() != WizardCoordinatorPresenter.class) {
			destroyPresenter(); // a page presenter of its own ends with the page
		}
	}

	@NonNull
	@Override
	@SuppressWarnings("unchecked")
	public Class<? extends P> getPresenterClass() {
		return (Class<? extends P>) (Class<?>) WizardCoordinatorPresenter.class;
	}
}
