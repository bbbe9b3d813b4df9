/*
 * Marker interface that adds nothing to IRealCtrlObserver for IM controller observers.
 */
package com.lanvino.common.controller.im;

import com.lanvino.common.controller.IRealCtrlObserver;

public interface IImCtrlObserver extends IRealCtrlObserver {

}
