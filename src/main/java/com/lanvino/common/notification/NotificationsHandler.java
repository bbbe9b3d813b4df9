package com.lanvino.common.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.support.v4.app.NotificationManagerCompat;

import com.lanvino.common.controller.Controller;
import com.lanvino.common.controller.contacts.buddy.BuddyRequests;

/**
 * The app's status-bar notifications (missed calls, buddy requests): made and shown at once; a
 * dismissal comes back to each of them; taken down by {@link #destroy}.
 */
public class NotificationsHandler {

	private final Context mAppContext;
	private final AbstractNotification[] mNotifications;

	private final BroadcastReceiver mActionReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			for (AbstractNotification notification : mNotifications) {
				notification.handleAction(intent);
			}
		}
	};

	public NotificationsHandler(Context appContext, Controller controller, NotificationManagerCompat notificationManager,
								BuddyRequests buddyRequests) {
		mAppContext = appContext;
		mNotifications = new AbstractNotification[]{
				new NotificationCallLog(appContext, controller, notificationManager),
				new NotificationBuddyRequest(appContext, controller, notificationManager, buddyRequests)
		};
		for (AbstractNotification notification : mNotifications) {
			notification.setupNotification();
		}
		// the dismissal broadcast comes from this app's own pending intents only
		IntentFilter filter = new IntentFilter(NotificationHelper.ACTION_DISMISSED);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			mAppContext.registerReceiver(mActionReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			mAppContext.registerReceiver(mActionReceiver, filter);
		}
	}

	public void destroy() {
		mAppContext.unregisterReceiver(mActionReceiver);
		for (AbstractNotification notification : mNotifications) {
			notification.destroy();
		}
	}
}
