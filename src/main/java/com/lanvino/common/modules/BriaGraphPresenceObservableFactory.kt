/*
 * Resolves the presence observer observable by blocking for the first controller emission, then
 * reading that controller's presence controller.
 */
package com.lanvino.common.modules

import com.lanvino.common.controller.ControllerObservable
import com.lanvino.common.controller.presence.IPresenceCtrlObserver
import com.lanvino.common.util.IObservable

internal object BriaGraphPresenceObservableFactory : () -> IObservable<IPresenceCtrlObserver> {
    override fun invoke(): IObservable<IPresenceCtrlObserver> {
        // blockingFirst waits for the first controller emission.
        val controller = ControllerObservable.getObservable().blockingFirst()
        // No new observable is created; the presence controller's existing one is returned.
        return controller.getPresenceCtrl().observable
    }
}
