package com.lanvino.common.mdm.gd.exceptions;

/**
 * No app in the Good Dynamics container provides the service asked for.
 */
public class NoGoodServiceAppFoundException extends Exception {

	public NoGoodServiceAppFoundException(String service) {
		super("No app provides " + service);
	}
}
