package com.lanvino.common.controller.license;

import com.lanvino.common.controller.license.features.EFeature;

public interface ILicenseCtrlActions {
	/**
	 * @return true when the licence server granted a licence, or the store subscription that
	 * licenses this build is paid
	 */
	boolean isLicensed();

	/**
	 * @return true when the licence grants the feature, or the feature was bought in the store
	 */
	boolean checkFeature(EFeature feature);
}
