package com.lanvino.common.uiframework.presenters;

import android.support.annotation.MainThread;
import android.support.annotation.NonNull;

import com.lanvino.common.uiframework.screens.IScreenEnum;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Optional;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds one presenter per presenter class, shared by every screen of that class, from the first
 * request until {@link #destroyPresenter} or {@link #shutdown}. Remembers which screen used each
 * presenter last.
 */
public class PresenterManager {
	private static final String TAG = "PresenterManager";

	private static final class Entry {
		final AbstractPresenter presenter;
		IScreenEnum screen;

		Entry(AbstractPresenter presenter, IScreenEnum screen) {
			this.presenter = presenter;
			this.screen = screen;
		}
	}

	/**
	 * Ordered by last use, the most recent last.
	 */
	private final Map<Class<?>, Entry> mPresenters = new LinkedHashMap<>(16, 0.75f, true);

	/**
	 * Gives the presenter of the class, building it (and calling its onCreate) on first request.
	 */
	@MainThread
	@NonNull
	@SuppressWarnings("unchecked")
	public <P extends AbstractPresenter> P getPresenter(@NonNull Class<? extends P> presenterClass, @NonNull IScreenEnum screen) {
		Entry entry = mPresenters.get(presenterClass);
		if (entry == null) {
			try {
				entry = new Entry(presenterClass.newInstance(), screen);
			} catch (InstantiationException | IllegalAccessException e) {
				throw new IllegalStateException("Cannot create " + presenterClass, e);
			}
			mPresenters.put(presenterClass, entry);
			Log.d(TAG, "Created " + presenterClass.getSimpleName() + " for " + screen);
			entry.presenter.onCreate();
		}
		entry.screen = screen;
		return (P) entry.presenter;
	}

	@MainThread
	public void destroyPresenter(@NonNull Class<?> presenterClass) {
		Entry entry = mPresenters.remove(presenterClass);
		if (entry != null) {
			Log.d(TAG, "Destroying " + presenterClass.getSimpleName());
			entry.presenter.onDestroy();
		}
	}

	/**
	 * The screen that used a still living presenter last: its flow was left without finishing.
	 */
	@NonNull
	public Optional<IScreenEnum> getScreenWithUnfinishedBusiness() {
		IScreenEnum last = null;
		for (Entry entry : mPresenters.values()) {
			last = entry.screen;
		}
		return Optional.fromNullable(last);
	}

	public void shutdown() {
		List<Class<?>> classes = new ArrayList<>(mPresenters.keySet());
		for (Class<?> presenterClass : classes) {
			destroyPresenter(presenterClass);
		}
	}
}
