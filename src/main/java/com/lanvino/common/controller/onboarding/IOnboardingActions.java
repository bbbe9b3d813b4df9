package com.lanvino.common.controller.onboarding;

public interface IOnboardingActions {
	/**
	 * @return true when, after onboarding, the user must be asked to log in rather than being
	 * logged in with stored credentials
	 */
	boolean forceLoginScreenOnCompletedOnboarding();

	/**
	 * The onboarding page reports how the device registration ended; observers hear of it.
	 */
	void reportRegisterDeviceResult(boolean successful);
}
