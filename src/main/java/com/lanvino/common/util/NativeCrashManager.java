package com.lanvino.common.util;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.hockeyapp.android.Constants;

/**
 * Native crashes: the native crash handler writes a minidump (".dmp") into the crash reporter's
 * files folder. At the next start the dumps are found there, and the system log of the
 * application is saved beside each one (same name, ".log"), as it tells what led to the crash.
 */
public final class NativeCrashManager {

	private static final String TAG = "NativeCrashManager";
	private static final String DUMP_EXTENSION = ".dmp";
	private static final String LOG_EXTENSION = ".log";

	private static File sDumpFolder;

	private NativeCrashManager() {
	}

	public static synchronized void initFromContext(Context context) {
		Constants.loadFromContext(context);
		sDumpFolder = new File(Constants.FILES_PATH);
	}

	/** Whether there are minidumps of earlier native crashes. */
	public static synchronized boolean checkIfCrashed() {
		return dumps().length > 0;
	}

	/** Saves the system log of the application beside each minidump that has none yet. */
	public static synchronized void saveSystemLog(Context context) {
		for (File dump : dumps()) {
			String name = dump.getName();
			File log = new File(dump.getParentFile(), name.substring(0, name.length() - DUMP_EXTENSION.length()) + LOG_EXTENSION);
			if (log.exists()) {
				continue;
			}
			try {
				Process logcat = new ProcessBuilder("logcat", "-d", "-v", "time").redirectErrorStream(true).start();
				try (InputStream in = logcat.getInputStream(); OutputStream out = new FileOutputStream(log)) {
					byte[] buffer = new byte[8192];
					int n;
					while ((n = in.read(buffer)) > 0) {
						out.write(buffer, 0, n);
					}
				}
				Log.i(TAG, "saved the system log for " + name);
			} catch (IOException e) {
				Log.e(TAG, "cannot save the system log for " + name, e);
			}
		}
	}

	private static File[] dumps() {
		File[] dumps = sDumpFolder == null ? null : sDumpFolder.listFiles((dir, name) -> name.endsWith(DUMP_EXTENSION));
		return dumps == null ? new File[0] : dumps;
	}
}
