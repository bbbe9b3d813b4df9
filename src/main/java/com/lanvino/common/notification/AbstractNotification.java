package com.lanvino.common.notification;

import android.content.Intent;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;

import com.lanvino.common.controller.notifications.NotificationParams;

/**
 * One kind of status-bar notification: its channel, how it is built and posted, what it does when
 * set up, and the actions (such as a dismissal) sent back to it.
 */
abstract class AbstractNotification {

	/** Shows what is pending when the notifications are made. */
	abstract void setupNotification();

	abstract void createNotificationChannel();

	abstract NotificationCompat.Builder createNotificationBuilder(NotificationParams params);

	abstract void addActionButtons(NotificationCompat.Builder builder, NotificationParams params);

	/** Builds the notification and posts it. */
	abstract void createNotification(NotificationCompat.Builder builder, NotificationParams params);

	abstract void handleAction(@Nullable Intent intent);

	/** Stops observing; nothing is posted afterwards. */
	abstract void destroy();
}
