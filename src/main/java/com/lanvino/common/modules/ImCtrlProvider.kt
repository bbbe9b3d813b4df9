package com.lanvino.common.modules

import com.lanvino.common.controller.ControllerObservable
import com.lanvino.common.controller.im.IImCtrlEvents

/**
 * Waits for the Controller (blockingFirst) and returns its imCtrl.events.
 */
internal object ImCtrlProvider : () -> IImCtrlEvents {
    override fun invoke(): IImCtrlEvents =
            ControllerObservable.getObservable().blockingFirst().imCtrl.events
}
