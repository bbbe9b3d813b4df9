package com.lanvino.common.util.reactive;

import io.reactivex.schedulers.Schedulers;

/**
 * The Rx schedulers of the application.
 */
public final class CustomSchedulers {

	private CustomSchedulers() {
	}

	/** Stops the Rx scheduler threads when the application dies; work still queued is dropped. */
	public static void destroy() {
		Schedulers.shutdown();
	}
}
