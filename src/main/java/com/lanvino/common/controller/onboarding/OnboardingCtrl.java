package com.lanvino.common.controller.onboarding;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.lanvino.common.controller.RCtrlBase;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;

/**
 * Onboarding: the web page that registers the device, followed by the provisioning login.
 */
public class OnboardingCtrl extends RCtrlBase<IOnboardingObserver, IOnboardingActions> implements IOnboardingActions {

	public OnboardingCtrl(@NonNull Context context) {
		super(context);
	}

	/**
	 * The login screen is needed when the stored provisioning credentials cannot log in on their
	 * own: user name, password or server is missing.
	 */
	@Override
	public boolean forceLoginScreenOnCompletedOnboarding() {
		ISettingsCtrlActions settings = getController().getSettingsCtrl().getEvents();
		return TextUtils.isEmpty(settings.getStr(ESetting.ProvisioningUsername))
				|| TextUtils.isEmpty(settings.getStr(ESetting.ProvisioningPassword))
				|| TextUtils.isEmpty(settings.getStr(ESetting.ProvisioningServerUrl));
	}

	@Override
	public void reportRegisterDeviceResult(boolean successful) {
		notifyObserver(o -> o.onRegisterDeviceResult(successful));
	}

	@Override
	public IOnboardingActions getEvents() {
		return this;
	}
}
