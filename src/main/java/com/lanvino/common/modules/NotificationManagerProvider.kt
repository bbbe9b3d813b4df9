/*
 * Supplies a NotificationManagerCompat for the graph's application, through which notifications
 * are posted and cancelled.
 */
package com.lanvino.common.modules

import android.support.v4.app.NotificationManagerCompat

internal object NotificationManagerProvider : () -> NotificationManagerCompat {
    override fun invoke(): NotificationManagerCompat = NotificationManagerCompat.from(BriaGraph.application)
}
