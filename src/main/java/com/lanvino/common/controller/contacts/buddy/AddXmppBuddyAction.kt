/*
 * Notification action that runs the callable it is executed against by invoking its call() method.
 */
package com.lanvino.common.controller.contacts.buddy

import com.lanvino.common.util.ICallable
import com.lanvino.common.util.INotificationAction

private object AddXmppBuddyAction : INotificationAction<ICallable> {
    override fun execute(obs: ICallable) {
        obs.call()
    }
}
