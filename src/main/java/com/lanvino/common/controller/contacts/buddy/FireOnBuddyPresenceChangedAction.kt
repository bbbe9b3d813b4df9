/*
 * Notification action that tells the observer it runs on that the captured buddy's presence
 * changed.
 */
package com.lanvino.common.controller.contacts.buddy

import com.lanvino.common.util.INotificationAction

private class FireOnBuddyPresenceChangedAction(private val buddy: Buddy) : INotificationAction<IBuddyCtrlObserver> {
    override fun execute(obs: IBuddyCtrlObserver) {
        obs.onBuddyPresenceChanged(buddy)
    }
}
