package com.lanvino.common.util;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The application's own report of Java crashes. When a thread dies of an uncaught exception, a
 * report is written beside the log files, the next start is told to send the log, and the crash
 * then goes on to the handler that was there before (the system's, or another reporter's). At
 * the next start {@link #checkIfCrashed} copies the report into the log.
 */
public final class CpcExceptionHandler implements Thread.UncaughtExceptionHandler {

	private static final String TAG = "CpcExceptionHandler";
	static final String CRASH_FILE = "crash.txt";
	static final String LAST_CRASH_FILE = "last_crash.txt";

	private final Context mContext;
	private final Thread.UncaughtExceptionHandler mPrevious;

	private CpcExceptionHandler(Context context, Thread.UncaughtExceptionHandler previous) {
		mContext = context.getApplicationContext();
		mPrevious = previous;
	}

	public static void register(Context context) {
		Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
		if (current instanceof CpcExceptionHandler) {
			return;
		}
		Thread.setDefaultUncaughtExceptionHandler(new CpcExceptionHandler(context, current));
	}

	/**
	 * Whether the last run crashed. Its report goes into the log and is kept as the last crash
	 * (replacing the one before). Needs the log set up ({@link Log#initialize}).
	 */
	public static boolean checkIfCrashed() {
		File folder = logFolder();
		File crash = folder == null ? null : new File(folder, CRASH_FILE);
		if (crash == null || !crash.isFile()) {
			return false;
		}
		Log.e(TAG, "The application crashed in its last run:\n" + readText(crash));
		File last = new File(folder, LAST_CRASH_FILE);
		if (last.exists() && !last.delete() || !crash.renameTo(last)) {
			crash.delete();
		}
		return true;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable throwable) {
		try {
			StringWriter trace = new StringWriter();
			throwable.printStackTrace(new PrintWriter(trace));
			String report = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS Z", Locale.US).format(new Date())
					+ "\n" + Utils.Build.getApplicationName(mContext) + " " + Utils.Build.getFullVersion(mContext)
					+ "\nDevice: " + android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL
					+ ", Android " + android.os.Build.VERSION.RELEASE
					+ "\nThread: " + thread.getName() + "\n" + trace;
			Log.e(TAG, "Uncaught exception in thread " + thread.getName(), throwable);
			File folder = logFolder();
			if (folder != null && (folder.isDirectory() || folder.mkdirs())) {
				try (FileWriter writer = new FileWriter(new File(folder, CRASH_FILE))) {
					writer.write(report);
				}
			}
			Log.closeFile();
			Log.closeSimplifiedFile();
			Utils.setAutoSendLog(mContext, true);
		} catch (Throwable t) {
			android.util.Log.e(TAG, "cannot write the crash report", t);
		} finally {
			if (mPrevious != null) {
				mPrevious.uncaughtException(thread, throwable);
			}
		}
	}

	private static File logFolder() {
		File log = Log.getLogFile();
		return log == null ? null : log.getParentFile();
	}

	private static String readText(File file) {
		try (InputStream in = new FileInputStream(file)) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
			return out.toString("UTF-8");
		} catch (IOException e) {
			return "(report unreadable: " + e.getMessage() + ")";
		}
	}
}
