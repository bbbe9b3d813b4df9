/*
 * Builds the notifications handler from the application, the controller, the notification manager
 * and the buddy requests, and registers its destroy to run at shutdown.
 */
package com.lanvino.common.modules

import com.lanvino.common.controller.ControllerObservable
import com.lanvino.common.notification.NotificationsHandler

/**
 * Waits for the Controller (blockingFirst); the notifications are taken down at shutdown.
 */
internal object NotificationsHandlerProvider : () -> NotificationsHandler {
    /**
     * The handler's constructor sets up each notification and registers its receiver, so invoking
     * this has effects beyond creating an object.
     */
    override fun invoke() = BriaGraph.registerForShutdown(
            NotificationsHandler(
                    BriaGraph.application,
                    ControllerObservable.getObservable().blockingFirst(),
                    BriaGraph.notificationManager,
                    BriaGraph.buddyRequests),
            NotificationsHandler::destroy)
}
