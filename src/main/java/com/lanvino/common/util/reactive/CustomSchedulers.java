package com.lanvino.common.util.reactive;

import io.reactivex.schedulers.Schedulers;

/**
 * The Rx schedulers of the application.
 */
public final class CustomSchedulers {

	private CustomSchedulers() {
	}

	/**
	 * Stops the Rx I/O threads when the application dies; I/O work still queued is dropped. The
	 * computation scheduler stays: the rest of the teardown runs on it.
	 */
	public static void destroy() {
		Schedulers.io().shutdown();
	}
}
