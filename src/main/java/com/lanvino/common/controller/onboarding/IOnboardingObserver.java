package com.lanvino.common.controller.onboarding;

import com.lanvino.common.controller.IRealCtrlObserver;

public interface IOnboardingObserver extends IRealCtrlObserver {
	/** The onboarding service answered the device registration. */
	void onRegisterDeviceResult(boolean successful);
}
