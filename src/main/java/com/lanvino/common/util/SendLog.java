/*
 * The caller sets an observer and calls sendLog, which runs send on the heavy-work executor:
 * filesToSend picks the files, writeArchive zips them, and the archive is streamed to the server.
 * cancel may run on any thread and works through two shared fields: mCanceled, checked before the
 * upload and when it fails, and mConnection, the live connection that cancel disconnects. Every
 * outcome goes through notifyObserver, which posts it to the main looper and reads mObserver only
 * when it runs there.
 */
package com.lanvino.common.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Sends the application's log: packs the log files (and the crash reports beside them) into a zip
 * archive in the cache folder, then uploads it with an HTTP POST naming the account it comes from.
 * The work runs off the main thread; the observer hears of each step on the main thread. The
 * archive is deleted once the upload is over.
 */
public class SendLog {

	private static final String TAG = "SendLog";
	/** Where logs are uploaded to. */
	static final String UPLOAD_URL = "https://logs.example/upload";
	private static final int TIMEOUT_MS = 30 * 1000;

	private final Context mContext;
	private final String mAccountId;
	private final String mAccountDomain;
	private final String mUserAgent;
	private final boolean mIncludeSimplifiedLog;
	private final boolean mDeleteLogsAfterSend;
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());
	private volatile boolean mCanceled;
	private volatile HttpURLConnection mConnection;
	private ISendLogObserver mObserver;

	/**
	 * @param includeSimplifiedLog also send the simplified log
	 * @param deleteLogsAfterSend  delete the log files once the server has them
	 */
	public SendLog(Context context, String accountId, String accountDomain, String userAgent,
				   boolean includeSimplifiedLog, boolean deleteLogsAfterSend) {
		// The application context can be held for the whole background send without keeping an
		// activity alive.
		mContext = context.getApplicationContext();
		mAccountId = accountId;
		mAccountDomain = accountDomain;
		mUserAgent = userAgent;
		mIncludeSimplifiedLog = includeSimplifiedLog;
		mDeleteLogsAfterSend = deleteLogsAfterSend;
	}

	public void setObserver(ISendLogObserver observer) {
		mObserver = observer;
	}

	public void sendLog() {
		ThreadExecutors.scheduleHeavyWork(this::send);
	}

	/** Stops the sending; the observer hears onSendLogCanceled (unless the sending was already over). */
	public void cancel() {
		// The flag is set before the disconnect, so the IOException that the disconnect causes in
		// send is reported as a cancel rather than a failure.
		mCanceled = true;
		HttpURLConnection connection = mConnection;
		if (connection != null) {
			connection.disconnect();
		}
	}

	private void send() {
		List<File> files = filesToSend();
		if (files.isEmpty()) {
			// An empty list covers a log that was never initialized, a missing folder, and a
			// folder holding only empty files; all of these get the argument-less onSendLogFailed.
			notifyObserver(o -> o.onSendLogFailed());
			return;
		}
		File archive = new File(mContext.getCacheDir(), archiveName());
		try {
			writeArchive(files, archive);
		} catch (IOException e) {
			Log.e(TAG, "cannot create the log archive", e);
			archive.delete();
			notifyObserver(ISendLogObserver::onSendLogArchiveCreationFailed);
			return;
		}
		notifyObserver(ISendLogObserver::onSendLogArchiveCreated);
		// This outer try deletes the archive on every path after it was written: cancel, failure,
		// refusal and success.
		try {
			if (mCanceled) {
				notifyObserver(ISendLogObserver::onSendLogCanceled);
				return;
			}
			int status;
			String answer;
			try {
				HttpURLConnection connection = (HttpURLConnection) new URL(UPLOAD_URL).openConnection();
				// The connection is published so that cancel can disconnect it while a write or
				// read blocks.
				mConnection = connection;
				connection.setConnectTimeout(TIMEOUT_MS);
				connection.setReadTimeout(TIMEOUT_MS);
				connection.setRequestMethod("POST");
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/zip");
				connection.setRequestProperty("User-Agent", mUserAgent);
				connection.setRequestProperty("X-Log-Account", mAccountId + "@" + mAccountDomain);
				connection.setRequestProperty("X-Log-File", archive.getName());
				// The body length is fixed to the archive size, so the archive is streamed rather
				// than buffered in memory, and exactly that many bytes must follow.
				connection.setFixedLengthStreamingMode((int) archive.length());
				try (OutputStream out = connection.getOutputStream(); InputStream in = new FileInputStream(archive)) {
					copy(in, out);
				}
				status = connection.getResponseCode();
				// Integer division keeps only the class of the status: 204 / 100 is 2, so success;
				// 404 / 100 is 4. Only a success has its body read; otherwise the reason phrase is
				// kept.
				answer = status / 100 == 2 ? read(connection.getInputStream()) : connection.getResponseMessage();
			} catch (IOException e) {
				if (mCanceled) {
					notifyObserver(ISendLogObserver::onSendLogCanceled);
				} else {
					Log.e(TAG, "upload failed", e);
					notifyObserver(o -> o.onSendLogFailed(String.valueOf(e.getMessage())));
				}
				return;
			} finally {
				HttpURLConnection connection = mConnection;
				// Clearing the field stops a later cancel from touching a connection that is
				// already finished.
				mConnection = null;
				if (connection != null) {
					connection.disconnect();
				}
			}
			if (status / 100 == 2) {
				if (mDeleteLogsAfterSend) {
					// The log files are deleted only after a 2xx answer and only when the caller
					// asked for it.
					deleteLogs(files);
				}
				notifyObserver(o -> o.onSendLogSuccess(answer));
			} else {
				Log.w(TAG, "upload refused: " + status + " " + answer);
				notifyObserver(o -> o.onSendLogFailed(status + " " + answer));
			}
		} finally {
			archive.delete();
		}
	}

	private List<File> filesToSend() {
		List<File> files = new ArrayList<>();
		File log = Log.getLogFile();
		if (log == null) {
			return files;
		}
		File simplified = Log.getSimplifiedLogFile();
		File[] all = log.getParentFile() == null ? null : log.getParentFile().listFiles();
		if (all != null) {
			for (File file : all) {
				// Every non-empty file in the log folder is sent, so the crash reports beside the
				// logs go too; the simplified log is left out unless it was asked for.
				if (file.isFile() && file.length() > 0 && (!file.equals(simplified) || mIncludeSimplifiedLog)) {
					files.add(file);
				}
			}
		}
		return files;
	}

	private String archiveName() {
		String stamp = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(new Date());
		// The stamp has one-second resolution, so two sends in the same second use the same
		// archive name.
		return Utils.Build.getProjectName(mContext) + "_log_" + stamp + ".zip";
	}

	private static void writeArchive(List<File> files, File archive) throws IOException {
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(archive))) {
			for (File file : files) {
				// Entries are named by file name only, so the archive is flat.
				zip.putNextEntry(new ZipEntry(file.getName()));
				try (InputStream in = new FileInputStream(file)) {
					copy(in, zip);
				}
				zip.closeEntry();
			}
		}
	}

	private static void deleteLogs(List<File> files) {
		// The writers are closed first, so the next log line opens and creates a fresh file.
		Log.closeFile();
		Log.closeSimplifiedFile();
		for (File file : files) {
			if (!file.delete()) {
				Log.w(TAG, "cannot delete " + file.getName());
			}
		}
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) > 0) {
			out.write(buffer, 0, n);
		}
	}

	private static String read(InputStream in) throws IOException {
		StringBuilder sb = new StringBuilder();
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
			String line;
			while ((line = reader.readLine()) != null) {
				// Lines are joined with no separator: an answer of "ok" then "id 7" gives "okid
				// 7".
				sb.append(line);
			}
		}
		return sb.toString();
	}

	private interface Notification {
		void deliver(ISendLogObserver observer);
	}

	private void notifyObserver(Notification notification) {
		mMainHandler.post(() -> {
			ISendLogObserver observer = mObserver;
			// A null observer drops the notification; an observer set later still receives what is
			// delivered after it was set.
			if (observer != null) {
				notification.deliver(observer);
			}
		});
	}
}
