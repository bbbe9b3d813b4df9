/*
 * Holds the shared notification steps. A notification class fills a parameter object for its id,
 * reusing the one already recorded for that id, records it in the active map, turns it into a
 * builder on the channel for its type, and posts the result through the notification manager. A
 * swipe-away fires a broadcast limited to this app's package that carries the notification type,
 * for the handler's receiver to route back to each notification.
 */
package com.lanvino.common.notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Parcelable;
import android.support.annotation.DrawableRes;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.lanvino.common.controller.Controller;
import com.lanvino.common.controller.notifications.NotificationParams;
import com.lanvino.common.controller.notifications.NotificationParams.ENotificationType;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.modules.ModuleClassFinder;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * What the notifications share: the parameters of each one shown (by id), the builder (the type's
 * channel, texts, icon, brand colour; a tap opens the main activity), posting, and the broadcast a
 * dismissal sends back (to {@link NotificationsHandler}).
 */
final class NotificationHelper {

	static final String ACTION_DISMISSED = "NOTIFICATION_DISMISSED";
	static final String EXTRA_DISMISSED_TYPE = "notification_dismissed_type";

	/**
	 * Parameters recorded through addToActiveMap, keyed by notification id, in a concurrent map so
	 * that reads and writes from different threads do not corrupt it.
	 */
	private static final Map<Integer, NotificationParams> sActive = new ConcurrentHashMap<>();

	private NotificationHelper() {
	}

	/** The parameters of notification id, the ones shown now if any, set to the given values. */
	static NotificationParams updateNotificationParams(int notificationID, @DrawableRes int iconResId, Bitmap largeIcon,
			String title, String text, String secondaryText, int count, String tag, ENotificationType type,
			PendingIntent contentIntent, boolean soundVibration, int flags, long when) {
		// For an id that is already recorded, the stored object is changed in place, so holders of
		// it see the new values at once; a new id gets a fresh object that stays unrecorded until
		// addToActiveMap.
		NotificationParams params = sActive.get(notificationID);
		if (params == null) {
			params = new NotificationParams();
		}
		params.notificationID = notificationID;
		params.iconResId = iconResId;
		params.largeIcon = largeIcon;
		params.title = title;
		params.text = text;
		params.secondaryText = secondaryText;
		params.count = count;
		params.tag = tag;
		params.type = type;
		params.contentIntent = contentIntent;
		params.soundVibration = soundVibration;
		params.flags = flags;
		params.when = when;
		return params;
	}

	static NotificationCompat.Builder createNotificationBuilder(Context context, Controller controller, NotificationParams params) {
		// Color.parseColor throws IllegalArgumentException unless the setting holds a colour
		// string it can parse, such as "#RRGGBB".
		String brandColor = controller.getSettingsCtrl().getEvents().getStr(ESetting.ColorBrandDefault);
		// Without its own content intent, a tap opens the main activity; the notification id
		// serves as the request code, so each id keeps its own pending intent, and
		// FLAG_UPDATE_CURRENT refreshes the one already made for that id.
		PendingIntent contentIntent = params.contentIntent != null ? params.contentIntent
				: PendingIntent.getActivity(context, params.notificationID,
						new Intent(context, ModuleClassFinder.instance.getMainActivityClass()),
						PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		return new NotificationCompat.Builder(context, channelId(params.type))
				.setSmallIcon(params.iconResId)
				.setLargeIcon(params.largeIcon)
				.setContentTitle(params.title)
				.setContentText(params.text)
				.setWhen(params.when)
				.setShowWhen(true)
				.setColor(Color.parseColor(brandColor))
				.setContentIntent(contentIntent);
	}

	static void postNotification(int notificationID, Notification notification, NotificationManagerCompat notificationManager) {
		// Posting again under the same id replaces the notification already shown with that id.
		notificationManager.notify(notificationID, notification);
	}

	static void addToActiveMap(NotificationParams params) {
		sActive.put(params.notificationID, params);
	}

	/** Sent when the user swipes the notification away; it is no longer shown. */
	static PendingIntent createOnDismissedIntent(Context context, int notificationID, ENotificationType type) {
		// setPackage keeps the broadcast inside this app; the cast selects putExtra's Parcelable
		// overload, so the receiver must read the type back as a Parcelable.
		Intent intent = new Intent(ACTION_DISMISSED)
				.setPackage(context.getPackageName())
				.putExtra(EXTRA_DISMISSED_TYPE, (Parcelable) type);
		// The request code is the id, so each notification gets its own dismissal intent.
		return PendingIntent.getBroadcast(context, notificationID, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}

	/** The channel that the type's notification class creates. */
	private static String channelId(ENotificationType type) {
		// For example, MissedCall gives "call_history_channel_id_updated", and any other type, or
		// null, gives "requests_channel_id".
		return type == ENotificationType.MissedCall ? "call_history_channel_id_updated" : "requests_channel_id";
	}
}
