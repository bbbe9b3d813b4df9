/*
 * Reuses the phone state page for the microphone: only the permission asked for and the two texts
 * change. The asking, skipping and moving on are the base page's.
 */
package com.lanvino.voip.ui.wizard.screens;

import android.Manifest;

import com.lanvino.common.uiframework.annotations.Layout;
import com.lanvino.common.uiframework.presenters.AbstractPresenter;
import com.lanvino.voip.R;

/**
 * Asks for the microphone, which calls need.
 */
@Layout(R.layout.wizard_permission_layout)
public class MicrophonePermissionScreen<P extends AbstractPresenter> extends PhoneStateScreen<P> {

	@Override
	protected String getPermission() {
		// The permission that the base page checks and requests.
		return Manifest.permission.RECORD_AUDIO;
	}

	@Override
	protected int getTitleId() {
		return R.string.tMicrophonePermissionTitle;
	}

	@Override
	protected int getExplanationId() {
		return R.string.tPermissionMicrophone;
	}
}
