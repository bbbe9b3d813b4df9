package com.lanvino.common.util;

import android.content.Context;

import com.lanvino.common.BuildConfig;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The application's log. Lines go to the destinations set (a bit mask): {@link #DEST_ANDROID} the
 * Android log, {@link #DEST_FILE} the log file, {@link #DEST_SIMPLIFIED_FILE} the simplified log
 * file, which keeps only info, warning and error lines. While disabled nothing is written.
 * The files live in the "logs" folder of the application's files folder.
 */
public final class Log {

	public static final int DEST_ANDROID = 1;
	public static final int DEST_FILE = 2;
	public static final int DEST_SIMPLIFIED_FILE = 4;

	private static final String SIMPLIFIED_SUFFIX = "_simplified";

	private static volatile boolean sEnabled = true;
	private static volatile int sDestinations = DEST_ANDROID;
	private static File sLogDir;
	private static String sFileName = "app.log";
	private static Writer sFile;
	private static Writer sSimplifiedFile;
	private static final SimpleDateFormat sTimeFormat = new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US);

	private Log() {
	}

	public static void setEnabled(boolean enabled) {
		sEnabled = enabled;
	}

	public static synchronized void initialize(Context context) {
		sLogDir = new File(context.getFilesDir(), "logs");
	}

	/** The name of the log file; the simplified file takes the same name with "_simplified". */
	public static synchronized void setFileName(String fileName) {
		if (!fileName.equals(sFileName)) {
			closeFile();
			closeSimplifiedFile();
			sFileName = fileName;
		}
	}

	public static synchronized void setDestination(int destinations) {
		sDestinations = destinations;
		if ((destinations & DEST_FILE) == 0) {
			closeFile();
		}
		if ((destinations & DEST_SIMPLIFIED_FILE) == 0) {
			closeSimplifiedFile();
		}
	}

	public static synchronized void addDestination(int destination) {
		sDestinations |= destination;
	}

	/** The log file (it may not exist yet); null before {@link #initialize}. */
	static synchronized File getLogFile() {
		return sLogDir == null ? null : new File(sLogDir, sFileName);
	}

	static synchronized File getSimplifiedLogFile() {
		if (sLogDir == null) {
			return null;
		}
		int dot = sFileName.lastIndexOf('.');
		String name = dot < 0 ? sFileName + SIMPLIFIED_SUFFIX
				: sFileName.substring(0, dot) + SIMPLIFIED_SUFFIX + sFileName.substring(dot);
		return new File(sLogDir, name);
	}

	/** Flushes and closes the log file, e.g. before it is sent; the next line opens it again. */
	public static synchronized void closeFile() {
		sFile = close(sFile);
	}

	public static synchronized void closeSimplifiedFile() {
		sSimplifiedFile = close(sSimplifiedFile);
	}

	public static void v(String tag, String msg) {
		write(android.util.Log.VERBOSE, tag, msg, null);
	}

	public static void d(String tag, String msg) {
		write(android.util.Log.DEBUG, tag, msg, null);
	}

	public static void d(String tag, String msg, Throwable t) {
		write(android.util.Log.DEBUG, tag, msg, t);
	}

	/** Writes only in debug builds. */
	public static void inDebug(String tag, String msg) {
		if (BuildConfig.DEBUG) {
			d(tag, msg);
		}
	}

	public static void i(String tag, String msg) {
		write(android.util.Log.INFO, tag, msg, null);
	}

	public static void w(String tag, String msg) {
		write(android.util.Log.WARN, tag, msg, null);
	}

	public static void w(String tag, String msg, Throwable t) {
		write(android.util.Log.WARN, tag, msg, t);
	}

	public static void e(String tag, String msg) {
		write(android.util.Log.ERROR, tag, msg, null);
	}

	public static void e(String tag, String msg, Throwable t) {
		write(android.util.Log.ERROR, tag, msg, t);
	}

	/** For what must never happen: an error line, marked as a failure. */
	public static void fail(String tag, String msg, Throwable t) {
		write(android.util.Log.ERROR, tag, "FAIL: " + msg, t);
	}

	/** Writes the stack of the caller under the given tag. */
	public static void trace(String tag) {
		d(tag, getCallerStackStr(Integer.MAX_VALUE));
	}

	/** The stack of the caller of this method, at most maxFrames frames, one per line. */
	public static String getCallerStackStr(int maxFrames) {
		StackTraceElement[] stack = new Throwable().getStackTrace();
		StringBuilder sb = new StringBuilder();
		// frame 0 is this method; skip the frames of Log itself
		int i = 1;
		while (i < stack.length && Log.class.getName().equals(stack[i].getClassName())) {
			i++;
		}
		for (int n = 0; i < stack.length && n < maxFrames; i++, n++) {
			sb.append("  at ").append(stack[i]).append('\n');
		}
		return sb.toString();
	}

	private static void write(int level, String tag, String msg, Throwable t) {
		if (!sEnabled) {
			return;
		}
		int destinations = sDestinations;
		if ((destinations & DEST_ANDROID) != 0) {
			String text = t == null ? String.valueOf(msg) : msg + '\n' + android.util.Log.getStackTraceString(t);
			android.util.Log.println(level, tag == null ? "" : tag, text);
		}
		if ((destinations & (DEST_FILE | DEST_SIMPLIFIED_FILE)) != 0) {
			writeToFiles(destinations, level, tag, msg, t);
		}
	}

	private static synchronized void writeToFiles(int destinations, int level, String tag, String msg, Throwable t) {
		if (sLogDir == null) {
			return;
		}
		StringBuilder line = new StringBuilder();
		line.append(sTimeFormat.format(new Date())).append(' ').append(levelChar(level)).append('/')
				.append(tag).append(": ").append(msg).append('\n');
		if (t != null) {
			StringWriter sw = new StringWriter();
			t.printStackTrace(new PrintWriter(sw));
			line.append(sw);
		}
		if ((destinations & DEST_FILE) != 0) {
			if (sFile == null) {
				sFile = open(getLogFile());
			}
			sFile = append(sFile, line);
		}
		if ((destinations & DEST_SIMPLIFIED_FILE) != 0 && level >= android.util.Log.INFO) {
			if (sSimplifiedFile == null) {
				sSimplifiedFile = open(getSimplifiedLogFile());
			}
			sSimplifiedFile = append(sSimplifiedFile, line);
		}
	}

	private static char levelChar(int level) {
		switch (level) {
			case android.util.Log.VERBOSE: return 'V';
			case android.util.Log.DEBUG: return 'D';
			case android.util.Log.INFO: return 'I';
			case android.util.Log.WARN: return 'W';
			default: return 'E';
		}
	}

	private static Writer open(File file) {
		try {
			File dir = file.getParentFile();
			if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
				return null;
			}
			return new FileWriter(file, true);
		} catch (IOException e) {
			android.util.Log.e("Log", "cannot open " + file, e);
			return null;
		}
	}

	/** @return the writer, or null when writing failed (the file is opened again next time) */
	private static Writer append(Writer writer, CharSequence line) {
		if (writer == null) {
			return null;
		}
		try {
			writer.append(line);
			writer.flush();
			return writer;
		} catch (IOException e) {
			android.util.Log.e("Log", "cannot write the log file", e);
			return close(writer);
		}
	}

	private static Writer close(Writer writer) {
		if (writer != null) {
			try {
				writer.close();
			} catch (IOException ignored) {
				// nothing more to do with a file that cannot be closed
			}
		}
		return null;
	}
}
