package com.lanvino.common.notification;

import android.content.Context;
import android.support.v4.app.NotificationManagerCompat;

import com.lanvino.common.controller.Controller;
import com.lanvino.common.controller.contacts.buddy.BuddyRequests;

/**
 * The app's status-bar notifications (missed calls, buddy requests): made and shown at once, taken
 * down by {@link #destroy}.
 */
public class NotificationsHandler {

	private final AbstractNotification[] mNotifications;

	public NotificationsHandler(Context appContext, Controller controller, NotificationManagerCompat notificationManager,
								BuddyRequests buddyRequests) {
		mNotifications = new AbstractNotification[]{
				new NotificationCallLog(appContext, controller, notificationManager),
				new NotificationBuddyRequest(appContext, controller, notificationManager, buddyRequests)
		};
		for (AbstractNotification notification : mNotifications) {
			notification.setupNotification();
		}
	}

	public void destroy() {
		for (AbstractNotification notification : mNotifications) {
			notification.destroy();
		}
	}
}
