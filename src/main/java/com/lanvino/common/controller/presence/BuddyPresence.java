/*
 * Holds a remote contact's presence status and note. Eight statuses count as offline, and
 * everything else counts as online. The displayed note is the contact's own text only when they
 * are online and wrote something non-blank.
 */
package com.lanvino.common.controller.presence;

import android.content.Context;
import android.support.annotation.NonNull;

import com.lanvino.common.controller.presence.refactoring.EPresenceStatus;

public class BuddyPresence {
	//Real data
	private EPresenceStatus mStatus;
	private String mPresenceNote;


	public BuddyPresence(EPresenceStatus status, String note) {
		mStatus = status;
		mPresenceNote = note;
	}

	public boolean isStatusOffline() {
		return (mStatus == EPresenceStatus.Offline
				|| mStatus == EPresenceStatus.AppearOffline
				|| mStatus == EPresenceStatus.Unknown
				|| mStatus == EPresenceStatus.PendingAuthorization
				|| mStatus == EPresenceStatus.Blocked
				|| mStatus == EPresenceStatus.OfflinePending
				|| mStatus == EPresenceStatus.OfflineForbidden
				|| mStatus == EPresenceStatus.Indeterminate);
	}

	public boolean isStatusOnline() {
		return !isStatusOffline();
	}

	public EPresenceStatus getStatus() {
		return mStatus;
	}

	/**
	 * For an offline contact, or a null or whitespace-only note, this returns the status's
	 * localized label from the context.
	 */
	public String getPresenceNote(@NonNull Context context) {
		if (!isStatusOffline()) {
			if (mPresenceNote == null || mPresenceNote.trim().isEmpty()) {
				return mStatus.getString(context);
			} else {
				return mPresenceNote;
			}
		} else {
			return mStatus.getString(context);
		}
	}
}
