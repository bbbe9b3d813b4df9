package com.lanvino.common.suainterface.jni;

/**
 * Breakpad, the native crash reporter of the app's native libraries (loaded by
 * Utils.loadCPLibraries before this is called).
 */
public final class NativeCrashHandler {

	private NativeCrashHandler() {
	}

	/** Writes the minidump of a native crash into dumpPath. */
	public static native void setUpBreakpad(String dumpPath);
}
