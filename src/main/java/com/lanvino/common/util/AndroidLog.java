package com.lanvino.common.util;

/**
 * Writes straight to the Android log, whatever {@link Log} is configured to do. For the first
 * lines of the start, before Log is set up.
 */
public final class AndroidLog {

	private AndroidLog() {
	}

	public static void d(String tag, String msg) {
		android.util.Log.d(tag, msg);
	}

	public static void i(String tag, String msg) {
		android.util.Log.i(tag, msg);
	}
}
