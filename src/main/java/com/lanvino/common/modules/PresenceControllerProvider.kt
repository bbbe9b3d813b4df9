package com.lanvino.common.modules

import com.lanvino.common.controller.ControllerObservable
import com.lanvino.common.controller.presence.IPresenceCtrlEvents

/**
 * Waits for the Controller (blockingFirst) and returns its presenceCtrl.events.
 */
internal object PresenceControllerProvider : () -> IPresenceCtrlEvents {
    override fun invoke(): IPresenceCtrlEvents =
            ControllerObservable.getObservable().blockingFirst().presenceCtrl.events
}
