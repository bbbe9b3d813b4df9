package com.lanvino.common.modules

import com.lanvino.common.controller.ControllerObservable
import com.lanvino.common.controller.phone.IPhoneCtrlEvents

/**
 * Waits for the Controller (blockingFirst) and returns its phoneCtrl.events.
 */
internal object PhoneCtrlProvider : () -> IPhoneCtrlEvents {
    override fun invoke(): IPhoneCtrlEvents =
            ControllerObservable.getObservable().blockingFirst().phoneCtrl.events
}
