/*
 * Declares no callbacks of its own; it only types the video controller's observers.
 */
package com.lanvino.common.controller.video;

import com.lanvino.common.controller.IRealCtrlObserver;

public interface IVideoCtrlObserver extends IRealCtrlObserver {
}
