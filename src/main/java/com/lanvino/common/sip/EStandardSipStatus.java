/*
 * Lists final SIP response codes with their reason phrases and maps an integer code back to its
 * constant. Each constant keeps its code and phrase in final fields. fromCode walks the constants
 * in declaration order and returns the match. Codes outside the list, such as any provisional 1xx
 * code or 409, give null, so callers must handle null.
 */
package com.lanvino.common.sip;

/**
 * The final SIP response codes of RFC 3261 (section 21), with their reason phrases.
 */
public enum EStandardSipStatus {
	SC_OK(200, "OK"),
	SC_ACCEPTED(202, "Accepted"),
	SC_MULTIPLE_CHOICES(300, "Multiple Choices"),
	SC_MOVED_PERMANENTLY(301, "Moved Permanently"),
	SC_MOVED_TEMPORARILY(302, "Moved Temporarily"),
	SC_USE_PROXY(305, "Use Proxy"),
	SC_ALTERNATIVE_SERVICE(380, "Alternative Service"),
	SC_BAD_REQUEST(400, "Bad Request"),
	SC_UNAUTHORIZED(401, "Unauthorized"),
	SC_PAYMENT_REQUIRED(402, "Payment Required"),
	SC_FORBIDDEN(403, "Forbidden"),
	SC_NOT_FOUND(404, "Not Found"),
	SC_METHOD_NOT_ALLOWED(405, "Method Not Allowed"),
	SC_NOT_ACCEPTABLE(406, "Not Acceptable"),
	SC_PROXY_AUTHENTICATION_REQUIRED(407, "Proxy Authentication Required"),
	SC_REQUEST_TIMEOUT(408, "Request Timeout"),
	SC_GONE(410, "Gone"),
	SC_REQUEST_ENTITY_TOO_LARGE(413, "Request Entity Too Large"),
	SC_REQUEST_URI_TOO_LONG(414, "Request-URI Too Long"),
	SC_UNSUPPORTED_MEDIA_TYPE(415, "Unsupported Media Type"),
	SC_UNSUPPORTED_URI_SCHEME(416, "Unsupported URI Scheme"),
	SC_BAD_EXTENSION(420, "Bad Extension"),
	SC_EXTENSION_REQUIRED(421, "Extension Required"),
	SC_INTERVAL_TOO_BRIEF(423, "Interval Too Brief"),
	SC_TEMPORARILY_UNAVAILABLE(480, "Temporarily Unavailable"),
	SC_CALL_OR_TRANSACTION_DOES_NOT_EXIST(481, "Call/Transaction Does Not Exist"),
	SC_LOOP_DETECTED(482, "Loop Detected"),
	SC_TOO_MANY_HOPS(483, "Too Many Hops"),
	SC_ADDRESS_INCOMPLETE(484, "Address Incomplete"),
	SC_AMBIGUOUS(485, "Ambiguous"),
	SC_BUSY_HERE(486, "Busy Here"),
	SC_REQUEST_TERMINATED(487, "Request Terminated"),
	SC_NOT_ACCEPTABLE_HERE(488, "Not Acceptable Here"),
	SC_REQUEST_PENDING(491, "Request Pending"),
	SC_UNDECIPHERABLE(493, "Undecipherable"),
	SC_SERVER_INTERNAL_ERROR(500, "Server Internal Error"),
	SC_NOT_IMPLEMENTED(501, "Not Implemented"),
	SC_BAD_GATEWAY(502, "Bad Gateway"),
	SC_SERVICE_UNAVAILABLE(503, "Service Unavailable"),
	SC_SERVER_TIMEOUT(504, "Server Time-out"),
	SC_VERSION_NOT_SUPPORTED(505, "Version Not Supported"),
	SC_MESSAGE_TOO_LARGE(513, "Message Too Large"),
	SC_BUSY_EVERYWHERE(600, "Busy Everywhere"),
	SC_DECLINE(603, "Decline"),
	SC_DOES_NOT_EXIST_ANYWHERE(604, "Does Not Exist Anywhere"),
	/**
	 * For 606 the phrase is Not Acceptable, the same as for 406; the two constants differ only by
	 * their code.
	 */
	SC_NOT_ACCEPTABLE_ANYWHERE(606, "Not Acceptable");

	private final int mCode;
	private final String mReasonPhrase;

	EStandardSipStatus(int code, String reasonPhrase) {
		mCode = code;
		mReasonPhrase = reasonPhrase;
	}

	public int getCode() {
		return mCode;
	}

	public String getReasonPhrase() {
		return mReasonPhrase;
	}

	/** The status with this code, or null for a code that is not listed. */
	public static EStandardSipStatus fromCode(int code) {
		// A linear search over the 46 constants; values() returns a fresh array copy on each call.
		// Codes are all distinct, so the first match is the only one.
		for (EStandardSipStatus status : values()) {
			if (status.mCode == code) {
				return status;
			}
		}
		// Reached for any unlisted code, for example 183 or 409.
		return null;
	}
}
