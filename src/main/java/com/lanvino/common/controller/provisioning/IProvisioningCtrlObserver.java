package com.lanvino.common.controller.provisioning;

import com.lanvino.common.controller.IRealCtrlObserver;
import com.lanvino.common.controller.provisioning.core.ProvisioningError;

public interface IProvisioningCtrlObserver extends IRealCtrlObserver {
	/** The login state changed (see IProvisioningCtrlActions.getLoginState). */
	void onProvisioningStateChanged();

	/** A login failed. */
	void onProvisioningError(ProvisioningError error);
}
