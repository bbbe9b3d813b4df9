package com.lanvino.common.util;

/**
 * Checks that throw at once when a rule of the caller is broken.
 */
public final class Preconditions {

	private Preconditions() {
	}

	public static void checkState(boolean expression, String errorMessage) {
		if (!expression) {
			throw new IllegalStateException(errorMessage);
		}
	}

	public static void checkArgument(boolean expression, String errorMessage) {
		if (!expression) {
			throw new IllegalArgumentException(errorMessage);
		}
	}
}
