package com.lanvino.common.util;

import android.content.Context;

public final class LogUtils {

	private static final String TAG = "LogUtils";

	private LogUtils() {
	}

	/** Writes what a reader of the log needs first: the build and the device. */
	public static void logGeneralInfo(Context context) {
		Log.i(TAG, "Application: " + Utils.Build.getApplicationName(context) + " " + Utils.Build.getFullVersion(context)
				+ ", brand " + Utils.Build.getBrandName(context));
		Log.i(TAG, "Device: " + android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL
				+ ", Android " + android.os.Build.VERSION.RELEASE + " (API " + android.os.Build.VERSION.SDK_INT + ")");
	}

	/** A debug line tagged with the simple class name of the object that writes it. */
	public static void debug(Object source, String msg) {
		Log.d(source.getClass().getSimpleName(), msg);
	}
}
