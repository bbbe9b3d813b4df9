package com.lanvino.common.javashims;

/**
 * A two-argument consumer that Java code can take on every Android level (java.util.function
 * needs API 24).
 */
public interface JavaBiConsumer<T, U> {
	void accept(T t, U u);
}
