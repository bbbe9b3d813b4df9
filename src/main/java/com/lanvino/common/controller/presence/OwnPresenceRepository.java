/*
 * Persists the user's own presence as one settings string "ordinal#!#!#encodedNote" and parses it
 * back. savePresenceToSettings writes it in a settings transaction. getPresenceFromSettings
 * returns an empty Optional when the stored value is empty or lacks a usable separator, and
 * otherwise rebuilds an OwnPresence.
 */
package com.lanvino.common.controller.presence;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.lanvino.common.controller.presence.refactoring.EPresenceStatus;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.util.CrashInDebug;
import com.lanvino.common.util.Optional;

import java.net.URLDecoder;
import java.net.URLEncoder;

public class OwnPresenceRepository {

	private static final String TAG = "OwnPresenceRepository";

	private static final String FIELD_SEPARATOR = "#!#!#";
	private final Settings mSettings;

	public OwnPresenceRepository(Settings settings) {
		mSettings = settings;
	}

	public void savePresenceToSettings(OwnPresence presence) {
		if (presence != null) {
			// The status is stored by enum ordinal, so reordering the EPresenceStatus constants
			// would make saved values load as different statuses.
			String status = presence.getStatus().ordinal() + "";
			String note = presence.getRealPresenceNote() != null ? presence.getRealPresenceNote() : "";
			try {
				// URL encoding escapes '#' and '!', so a note cannot contain the separator and
				// break the split on load. If encoding throws, the raw note is stored.
				note = URLEncoder.encode(note, "UTF-8");
			} catch (Throwable throwable) {
				CrashInDebug.with(TAG, throwable);
			}
			String presenceSettingsData = status + FIELD_SEPARATOR + note;
			Settings.Transaction t = mSettings.startTransaction();
			t.set(ESetting.ImPresenceData, presenceSettingsData);
			t.commitUpdates();
		}
	}

	@NonNull
	public Optional<OwnPresence> getPresenceFromSettings() {
		String presenceSettingsData = mSettings.getStr(ESetting.ImPresenceData);
		// A value that is only the separator, or has none, counts as nothing saved.
		if (!TextUtils.isEmpty(presenceSettingsData) && !presenceSettingsData.equals(FIELD_SEPARATOR) && presenceSettingsData.contains(FIELD_SEPARATOR)) {

			// String.split drops trailing empty strings, so "3#!#!#" (empty note) yields only
			// ["3"], which is why the length check below is needed.
			String fields[] = presenceSettingsData.split(FIELD_SEPARATOR);
			EPresenceStatus presenceStatus = getPresenceStatus(fields[0]);
			String note = "";
			if (fields.length > 1) {
				try {
					// If decoding throws, the note keeps its still-encoded text.
					fields[1] = URLDecoder.decode(fields[1], "UTF-8");
				} catch (Throwable throwable) {
					CrashInDebug.with(TAG, throwable);
				}
				note = fields[1];
			}
			return Optional.strict(new OwnPresence(presenceStatus, note));
		}
		return Optional.missing();
	}

	/**
	 * Falls back to Unknown both when the text is not an integer (reported through CrashInDebug)
	 * and when it is not a valid ordinal (silently).
	 */
	private EPresenceStatus getPresenceStatus(String statusStr) {
		EPresenceStatus presenceStatus = EPresenceStatus.Unknown;
		try {
			int idx = Integer.parseInt(statusStr);
			for (final EPresenceStatus presStat : EPresenceStatus.values()) {
				if (presStat.ordinal() == idx) {
					presenceStatus = presStat;
					break;
				}
			}
		} catch (Exception throwable) {
			final String message = "statusStr: " + statusStr;
			CrashInDebug.with(TAG, new RuntimeException(message, throwable));
		}
		return presenceStatus;
	}
}
