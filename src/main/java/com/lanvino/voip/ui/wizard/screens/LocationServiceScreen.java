package com.lanvino.voip.ui.wizard.screens;

import android.Manifest;

import com.lanvino.common.uiframework.annotations.Layout;
import com.lanvino.common.uiframework.presenters.AbstractPresenter;
import com.lanvino.voip.R;

/**
 * Asks for the location, which emergency calls and the location header of calls use.
 */
@Layout(R.layout.wizard_permission_layout)
public class LocationServiceScreen<P extends AbstractPresenter> extends PhoneStateScreen<P> {

	@Override
	protected String getPermission() {
		return Manifest.permission.ACCESS_FINE_LOCATION;
	}

	@Override
	protected int getTitleId() {
		return R.string.tLocationPermissionTitle;
	}

	@Override
	protected int getExplanationId() {
		return R.string.tLocationPermissionText;
	}
}
