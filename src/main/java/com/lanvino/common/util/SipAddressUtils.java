package com.lanvino.common.util;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import java.util.Locale;

/**
 * Pieces of SIP addresses: "sip:user@host:port".
 */
public final class SipAddressUtils {

	private static final String SIP = "sip:";
	private static final String SIPS = "sips:";

	private SipAddressUtils() {
	}

	/** The address with "sip:" in front, unless it has a sip: or sips: scheme already. */
	public static String sipify(String address) {
		if (address == null) {
			return null;
		}
		String lower = address.toLowerCase(Locale.US);
		return lower.startsWith(SIP) || lower.startsWith(SIPS) ? address : SIP + address;
	}

	/** The address without a leading sip: or sips: scheme. */
	public static String unSipify(String address) {
		if (address == null) {
			return null;
		}
		String lower = address.toLowerCase(Locale.US);
		if (lower.startsWith(SIP)) {
			return address.substring(SIP.length());
		}
		if (lower.startsWith(SIPS)) {
			return address.substring(SIPS.length());
		}
		return address;
	}

	/** The user part: "sip:100@host" gives "100"; an address without "@" is returned without its scheme. */
	public static String removeDomain(String address) {
		if (address == null) {
			return null;
		}
		String bare = unSipify(address);
		int at = bare.indexOf('@');
		return at < 0 ? bare : bare.substring(0, at);
	}

	/** The host part after "@" (with its port, without URI parameters), or "" when there is none. */
	@NonNull
	public static String getDomain(String address) {
		if (address == null) {
			return "";
		}
		String bare = unSipify(address);
		int at = bare.indexOf('@');
		if (at < 0) {
			return "";
		}
		String domain = bare.substring(at + 1);
		int params = domain.indexOf(';');
		return params < 0 ? domain : domain.substring(0, params);
	}

	/** The host without its port: "host:5060" gives "host", "[::1]:5060" gives "[::1]". */
	public static String removePort(String domain) {
		if (domain == null) {
			return null;
		}
		if (domain.startsWith("[")) {
			int end = domain.indexOf(']');
			return end < 0 ? domain : domain.substring(0, end + 1);
		}
		int colon = domain.indexOf(':');
		// more than one colon is a bare IPv6 address, which has no port
		return colon < 0 || domain.indexOf(':', colon + 1) >= 0 ? domain : domain.substring(0, colon);
	}

	/** "user@domain", with "sip:" in front when asked; a user that has a domain already keeps it. */
	public static String getAddress(String user, String domain, boolean withSipScheme) {
		String address = user;
		if (user != null && user.indexOf('@') < 0 && !TextUtils.isEmpty(domain)) {
			address = user + "@" + domain;
		}
		return withSipScheme ? sipify(address) : address;
	}

	public static String getAddress(String user, String domain) {
		return getAddress(user, domain, false);
	}
}
