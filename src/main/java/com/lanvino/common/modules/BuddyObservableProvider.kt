/*
 * Supplies the buddy controller's observable on demand; each invocation blocks its calling thread
 * until the controller observable has emitted its first controller.
 */
package com.lanvino.common.modules

import com.lanvino.common.controller.ControllerObservable
import com.lanvino.common.controller.contacts.buddy.IBuddyCtrlObserver
import com.lanvino.common.util.IObservable

/**
 * Waits for the Controller (blockingFirst) and returns its buddyCtrl.observable.
 */
internal object BuddyObservableProvider : () -> IObservable<IBuddyCtrlObserver> {
    override fun invoke(): IObservable<IBuddyCtrlObserver> =
            ControllerObservable.getObservable().blockingFirst().buddyCtrl.observable
}
