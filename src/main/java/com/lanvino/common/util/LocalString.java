package com.lanvino.common.util;

import android.content.Context;
import android.support.annotation.StringRes;

/**
 * Texts with the brand put in: each "${appname}" in a text becomes the application's name.
 */
public final class LocalString {

	private static final String APP_NAME_PLACEHOLDER = "${appname}";

	private LocalString() {
	}

	public static String getBrandedString(Context context, String text) {
		if (text == null || !text.contains(APP_NAME_PLACEHOLDER)) {
			return text;
		}
		return text.replace(APP_NAME_PLACEHOLDER, Utils.Build.getApplicationName(context));
	}

	/** The string resource, branded. */
	public static String getExtStr(Context context, @StringRes int stringId) {
		return getBrandedString(context, context.getString(stringId));
	}
}
