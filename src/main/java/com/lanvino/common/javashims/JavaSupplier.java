package com.lanvino.common.javashims;

/**
 * A supplier that Java code can take on every Android level (java.util.function needs API 24).
 */
public interface JavaSupplier<T> {
	T get();
}
