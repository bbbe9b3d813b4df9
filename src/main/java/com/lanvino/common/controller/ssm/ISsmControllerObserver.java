/*
 * Hears of new service messages through onSsmUpdate, as a controller observer.
 */
package com.lanvino.common.controller.ssm;

import com.lanvino.common.controller.IRealCtrlObserver;

public interface ISsmControllerObserver extends IRealCtrlObserver {
	void onSsmUpdate(SsmUpdate update);
}
