package com.lanvino.common.util;

import android.content.Context;

/**
 * A SIP error response (status code and reason text). A brand may give its own text for a status
 * code, as the string resource "tSipError" followed by the code (e.g. tSipError403).
 */
public class BriaSipError extends BriaError {

	private static final String BRANDED_STRING_PREFIX = "tSipError";

	public BriaSipError(int statusCode, String reasonText) {
		super(statusCode, reasonText);
	}

	/**
	 * The brand's text for this status code, or an empty string when branded errors are off or
	 * the brand has no text for the code.
	 */
	public String getUserMsg(Context context, boolean brandedErrors) {
		if (!brandedErrors) {
			return "";
		}
		int id = context.getResources().getIdentifier(BRANDED_STRING_PREFIX + getCode(), "string", context.getPackageName());
		return id == 0 ? "" : LocalString.getExtStr(context, id);
	}
}
