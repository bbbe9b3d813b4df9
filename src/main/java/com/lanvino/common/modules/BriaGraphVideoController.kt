/*
 * Returns the video controller's event interface, blocking the calling thread until the controller
 * observable first emits.
 */
package com.lanvino.common.modules

import com.lanvino.common.controller.ControllerObservable
import com.lanvino.common.controller.video.IVideoCtrlEvents

internal object BriaGraphVideoController : () -> IVideoCtrlEvents {
    override fun invoke(): IVideoCtrlEvents {
        return ControllerObservable.getObservable().blockingFirst().videoCtrl.events
    }
}
