/*
 * Holds the user's own presence status and note. The constructor turns a null note into an empty
 * one and passes notes over the length limit to the SDK string cutter, so the stored note is never
 * null. It uses the same eight offline statuses as BuddyPresence.
 */
package com.lanvino.common.controller.presence;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.lanvino.common.controller.presence.refactoring.EPresenceStatus;
import com.lanvino.common.util.im.SdkStringCutter;

public class OwnPresence {

	/**
	 * Example: a 70-character note exceeds this limit and is passed to the cutter with a limit of
	 * 64.
	 */
	public static final int PRESENCE_MAX_NOTE = 64;

	//Real data
	private EPresenceStatus mStatus;
	private String mPresenceNote;

	public OwnPresence(EPresenceStatus status, final String note) {
		mStatus = status;
		String noteSafe = note == null ? "" : note;
		mPresenceNote = noteSafe.length() > PRESENCE_MAX_NOTE ? SdkStringCutter.INSTANCE.truncate(noteSafe, PRESENCE_MAX_NOTE) : noteSafe;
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

	public EPresenceStatus getStatus() {
		return mStatus;
	}

	public String getRealPresenceNote() {
		// Never returns null, so callers can encode or compare the result directly.
		return (!TextUtils.isEmpty(mPresenceNote)) ? mPresenceNote : "";
	}

	@NonNull
	@Override
	public String toString() {
		return "Status: " + mStatus + " Note: " + mPresenceNote;
	}
}
