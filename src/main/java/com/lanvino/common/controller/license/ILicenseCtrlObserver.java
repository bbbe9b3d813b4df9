package com.lanvino.common.controller.license;

import com.lanvino.common.controller.IRealCtrlObserver;

public interface ILicenseCtrlObserver extends IRealCtrlObserver {
	/**
	 * The licence server refused to license this installation.
	 */
	void onLicenseNotAllowed();

	/**
	 * The SIP stack could not validate its licence.
	 */
	void onSdkLicenseValidateFailure(String verificationResult, String remoteDnsPrefix);
}
