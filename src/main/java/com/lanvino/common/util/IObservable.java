package com.lanvino.common.util;

/**
 * Lets observers register without giving them the power to notify. Observers are held weakly:
 * the caller keeps its observer alive for as long as it wants notifications.
 */
public interface IObservable<T> {
	void attachWeakObserver(T observer);

	void detachObserver(T observer);
}
