package com.lanvino.common.modules

import com.lanvino.common.controller.ControllerObservable
import com.lanvino.common.controller.contacts.buddy.IBuddyCtrlEvents

/**
 * Waits for the Controller (blockingFirst) and returns its buddyCtrl.events.
 */
internal object BuddyCtrlProvider : () -> IBuddyCtrlEvents {
    override fun invoke(): IBuddyCtrlEvents =
            ControllerObservable.getObservable().blockingFirst().buddyCtrl.events
}
