package com.lanvino.voip.ui.main.dialer;

import android.app.Activity;

import com.lanvino.common.util.Utils;

/**
 * Developer codes typed into the dialer's number box. A recognised code is handled here and its
 * answer left in {@link #lastMessage} for the dialer to show.
 */
public final class DevUtils {

	/** "*#*#VERSION#*#*" on the keypad letters: shows the build and the device. */
	static final String CODE_BUILD_INFO = "*#*#8378466#*#*";

	/** The answer to the last code handled. */
	public static String lastMessage = "";

	private DevUtils() {
	}

	/**
	 * @return true when the text is a developer code (handled; {@link #lastMessage} is set)
	 */
	public static boolean react(String text, Activity activity) {
		if (CODE_BUILD_INFO.equals(text)) {
			lastMessage = Utils.Build.getHockeyAppCrashDescription(activity);
			return true;
		}
		return false;
	}
}
