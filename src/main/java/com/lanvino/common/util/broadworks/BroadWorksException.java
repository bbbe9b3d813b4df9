package com.lanvino.common.util.broadworks;

/**
 * A BroadWorks (XSI) request failed: no connection, refused credentials, or the server's error
 * answer, whose summary is the message. Unchecked, as callers catch it only where they report it.
 */
public class BroadWorksException extends RuntimeException {

	public BroadWorksException(String message) {
		super(message);
	}

	public BroadWorksException(String message, Throwable cause) {
		super(message, cause);
	}
}
