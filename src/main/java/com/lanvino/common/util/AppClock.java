package com.lanvino.common.util;

import android.os.SystemClock;

/**
 * The application's own clock: it starts when the application process starts.
 */
public final class AppClock {

	private static volatile long sStartElapsedMs = -1;

	private AppClock() {
	}

	/** Marks the start of the application; only the first call counts. */
	public static synchronized void start() {
		if (sStartElapsedMs < 0) {
			sStartElapsedMs = SystemClock.elapsedRealtime();
		}
	}
}
