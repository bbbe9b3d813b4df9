package com.lanvino.common.util;

/**
 * Base64 (RFC 4648) on one line, e.g. for HTTP Basic authentication.
 */
public final class Base64 {

	private Base64() {
	}

	public static String encodeBytes(byte[] source) {
		return android.util.Base64.encodeToString(source, android.util.Base64.NO_WRAP);
	}
}
