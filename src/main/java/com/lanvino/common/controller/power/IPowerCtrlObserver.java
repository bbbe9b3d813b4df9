/*
 * Hears from PowerCtrl each time a charger is plugged in or removed.
 */
package com.lanvino.common.controller.power;

import com.lanvino.common.controller.IRealCtrlObserver;

public interface IPowerCtrlObserver extends IRealCtrlObserver {
	void onPowerConnectionStateChanged(boolean isConnected);
}
