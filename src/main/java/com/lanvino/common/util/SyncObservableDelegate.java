package com.lanvino.common.util;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Holds observers by weak reference and notifies them synchronously, on the calling thread, in the
 * order they were attached. An observer that has been collected is dropped silently. Attaching the
 * same observer twice keeps one entry.
 */
public class SyncObservableDelegate<T> implements IObservable<T> {

	private final List<WeakReference<T>> mObservers = new ArrayList<>();

	@Override
	public void attachWeakObserver(T observer) {
		if (observer == null) {
			return;
		}
		synchronized (mObservers) {
			for (WeakReference<T> ref : mObservers) {
				if (ref.get() == observer) {
					return;
				}
			}
			mObservers.add(new WeakReference<>(observer));
		}
	}

	@Override
	public void detachObserver(T observer) {
		synchronized (mObservers) {
			Iterator<WeakReference<T>> it = mObservers.iterator();
			while (it.hasNext()) {
				T current = it.next().get();
				if (current == null || current == observer) {
					it.remove();
				}
			}
		}
	}

	/**
	 * The observers are copied first, so an observer may attach or detach (itself or another)
	 * while being notified; the change takes effect from the next notification.
	 */
	public void notifyObservers(INotificationAction<T> action) {
		List<T> observers = new ArrayList<>();
		synchronized (mObservers) {
			Iterator<WeakReference<T>> it = mObservers.iterator();
			while (it.hasNext()) {
				T current = it.next().get();
				if (current == null) {
					it.remove();
				} else {
					observers.add(current);
				}
			}
		}
		for (T observer : observers) {
			action.execute(observer);
		}
	}
}
