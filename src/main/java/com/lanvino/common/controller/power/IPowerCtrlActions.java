package com.lanvino.common.controller.power;

public interface IPowerCtrlActions {
	/**
	 * @return true while a logout is waiting to happen because the device was put on charge
	 */
	boolean isLogoutScheduled();

	void cancelLogout();
}
