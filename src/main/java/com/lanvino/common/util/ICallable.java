package com.lanvino.common.util;

/**
 * An observer with a single call and no arguments.
 */
public interface ICallable {
	void call();
}
