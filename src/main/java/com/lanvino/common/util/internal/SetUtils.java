package com.lanvino.common.util.internal;

import java.util.HashSet;
import java.util.Set;

/**
 * Set operations that leave their arguments unchanged.
 */
public final class SetUtils {

	private SetUtils() {
	}

	/** A new set of the elements in both a and b. */
	public static <T> Set<T> intersection(Set<? extends T> a, Set<? extends T> b) {
		Set<T> result = new HashSet<>(a);
		result.retainAll(b);
		return result;
	}

	/** A new set of the elements in a or b. */
	public static <T> Set<T> union(Set<? extends T> a, Set<? extends T> b) {
		Set<T> result = new HashSet<>(a);
		result.addAll(b);
		return result;
	}
}
