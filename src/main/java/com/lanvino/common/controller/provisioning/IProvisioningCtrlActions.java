package com.lanvino.common.controller.provisioning;

import com.lanvino.common.controller.provisioning.core.EProvisioningState;

public interface IProvisioningCtrlActions {
	/**
	 * Logs in to the provisioning server; the answer comes later through
	 * IProvisioningCtrlObserver (state changed on success, error otherwise).
	 */
	void logIn(String username, String password, String serverUrl);

	/**
	 * Logs out: the provisioned user's settings and accounts are put away.
	 */
	void logOut();

	EProvisioningState getLoginState();
}
