package com.lanvino.common.controller.notifications;

import android.app.PendingIntent;
import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.DrawableRes;

/**
 * What one posted notification shows. The type's ordinal is the notification id, so each type has
 * at most one notification at a time.
 */
public class NotificationParams {

	public enum ENotificationType implements Parcelable {
		MissedCall,
		XmppSubscRequest;

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeInt(ordinal());
		}

		public static final Creator<ENotificationType> CREATOR = new Creator<ENotificationType>() {
			@Override
			public ENotificationType createFromParcel(Parcel source) {
				return values()[source.readInt()];
			}

			@Override
			public ENotificationType[] newArray(int size) {
				return new ENotificationType[size];
			}
		};
	}

	public int notificationID;
	@DrawableRes
	public int iconResId;
	public Bitmap largeIcon;
	public String title;
	public String text;
	/** For a missed call: "<number> <account nickname>". */
	public String secondaryText;
	public int count;
	public String tag;
	public ENotificationType type;
	/** Sent on a tap; null: the main activity opens. */
	public PendingIntent contentIntent;
	public boolean soundVibration;
	/** Added to the built notification's flags. */
	public int flags;
	public long when;
}
