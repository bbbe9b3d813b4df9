/*
 * Observer type of the Good controller; it adds nothing to IRealCtrlObserver.
 */
package com.lanvino.common.controller.gooddynamics;

import com.lanvino.common.controller.IRealCtrlObserver;

public interface IGoodControllerObserver extends IRealCtrlObserver {
}
