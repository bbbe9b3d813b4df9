package com.lanvino.common.util;

import android.content.Context;

import java.io.File;

/**
 * Call recordings live in the "recordings" folder of the application's files. While a call is
 * recorded its file is a temporary one named after the call; when the call is logged it is
 * renamed after the call log entry.
 */
public final class RecordingUtils {

	private static final String TAG = "RecordingUtils";
	private static final String FOLDER = "recordings";
	private static final String TEMP_PREFIX = "temp_";
	private static final String EXTENSION = ".wav";

	private RecordingUtils() {
	}

	private static File getRecordingsFolder(Context context) {
		return new File(context.getFilesDir(), FOLDER);
	}

	/** Where the call with this id is recorded until it is logged. */
	private static File getTempFile(Context context, int callId) {
		return new File(getRecordingsFolder(context), TEMP_PREFIX + callId + EXTENSION);
	}

	public static String getFileNameFromCallLogId(int callLogId) {
		return "record_" + callLogId + EXTENSION;
	}

	/** Gives the call's temporary recording its final name; false when there is none or it cannot be renamed. */
	public static boolean renameTempFile(Context context, int callId, String fileName) {
		File temp = getTempFile(context, callId);
		boolean renamed = temp.isFile() && temp.renameTo(new File(getRecordingsFolder(context), fileName));
		if (!renamed) {
			Log.w(TAG, "renameTempFile - could not rename " + temp.getName() + " to " + fileName);
		}
		return renamed;
	}

	/** Deletes the recordings left temporary, e.g. by calls that ended while the application was killed. */
	public static void deleteTempFiles(Context context) {
		File[] temps = getRecordingsFolder(context).listFiles((dir, name) -> name.startsWith(TEMP_PREFIX));
		if (temps == null) {
			return;
		}
		for (File temp : temps) {
			if (!temp.delete()) {
				Log.w(TAG, "deleteTempFiles - could not delete " + temp.getName());
			}
		}
	}

	public static void deleteFile(Context context, String fileName) {
		if (fileName == null || fileName.isEmpty()) {
			return;
		}
		File file = new File(getRecordingsFolder(context), fileName);
		if (file.exists() && !file.delete()) {
			Log.w(TAG, "deleteFile - could not delete " + fileName);
		}
	}
}
