package com.lanvino.common.util;

import android.os.SystemClock;

/**
 * Measures how long a named piece of work takes and writes it to the log.
 */
public class Stopwatch {

	private static final String TAG = "Stopwatch";

	private final String mName;
	private final long mStartMs;

	/** Starts measuring at once. */
	public Stopwatch(String name) {
		mName = name;
		mStartMs = SystemClock.elapsedRealtime();
	}

	/** Logs and returns the time since the start, in milliseconds. */
	public long stop() {
		long elapsed = SystemClock.elapsedRealtime() - mStartMs;
		Log.d(TAG, mName + " took " + elapsed + " ms");
		return elapsed;
	}
}
