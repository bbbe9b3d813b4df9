/*
 * Notifies a buddy controller observer that the buddy list changed, once per execute call.
 */
package com.lanvino.common.controller.contacts.buddy

import com.lanvino.common.util.INotificationAction

internal object BuddyListUpdatedAction : INotificationAction<IBuddyCtrlObserver> {
    override fun execute(observer: IBuddyCtrlObserver) {
        observer.onBuddyListUpdated()
    }
}
