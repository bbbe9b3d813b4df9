package com.lanvino.common.uireusable.dataprovider;

import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.lanvino.common.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

/**
 * Shared part of the filterable providers: the query, the weak listeners and the load that runs
 * on the io scheduler and is published on the main thread. A newer load replaces a running one.
 *
 * @param <R> what one load produces
 */
public abstract class AbstractFilterableDataProvider<DataType, R> implements IFilterableDataProvider<DataType> {
	private static final String TAG = "FilterableDataProvider";

	private final Set<DataProviderListener> mListeners = Collections.newSetFromMap(new WeakHashMap<>());
	@NonNull
	private String mSearchQuery = "";
	private boolean mDataLoading;
	/** Cleaned, with nothing loaded since. */
	private boolean mDestroyed;
	private Disposable mLoad;
	/** A full reload was asked for and has not completed yet. */
	private boolean mReloadPending;

	/**
	 * Runs on the io scheduler.
	 *
	 * @param reload whether the full data set has to be read again
	 */
	abstract R load(@NonNull String query, boolean reload);

	/**
	 * Runs on the main thread with the result of the latest load.
	 */
	abstract void publish(R result);

	/**
	 * Drops the data held; runs on the main thread.
	 */
	abstract void release();

	/**
	 * Drops the result of a load that was replaced or cleaned before it was published; runs on
	 * either thread, at most once per result.
	 */
	void discard(@Nullable R result) {
	}

	/**
	 * Loads the full data set for the first time.
	 */
	public void initialize() {
		refilter();
	}

	@Override
	public void refilter() {
		startLoad(true);
	}

	@Override
	public void filterData(@NonNull CharSequence query) {
		mSearchQuery = query.toString();
		startLoad(false);
	}

	@NonNull
	@Override
	public String getSearchQuery() {
		return mSearchQuery;
	}

	@Override
	public boolean isDataLoading() {
		return mDataLoading;
	}

	@Override
	public boolean isDestroyed() {
		return mDestroyed;
	}

	@Override
	public void clean() {
		if (Looper.myLooper() != Looper.getMainLooper()) {
			AndroidSchedulers.mainThread().scheduleDirect(this::clean);
			return;
		}
		mDestroyed = true;
		if (mLoad != null) {
			mLoad.dispose();
		}
		mDataLoading = false;
		release();
	}

	@Override
	public void attachWeakListener(@NonNull DataProviderListener listener) {
		mListeners.add(listener);
	}

	@Override
	public void detachWeakListener(@NonNull DataProviderListener listener) {
		mListeners.remove(listener);
	}

	protected void fireOnDataLoaded(boolean isEmpty) {
		for (DataProviderListener listener : new ArrayList<>(mListeners)) {
			listener.onDataLoaded(isEmpty);
		}
	}

	private void startLoad(final boolean reload) {
		if (Looper.myLooper() != Looper.getMainLooper()) {
			AndroidSchedulers.mainThread().scheduleDirect(() -> startLoad(reload));
			return;
		}
		mDestroyed = false;
		if (mLoad != null) {
			mLoad.dispose();
		}
		mDataLoading = true;
		for (DataProviderListener listener : new ArrayList<>(mListeners)) {
			listener.onDataLoading();
		}

		final String query = mSearchQuery;
		final boolean fullReload = reload || mReloadPending;
		mReloadPending = fullReload;
		// The result of a load disposed before publishing is handed to discard, by whichever side
		// comes last.
		final AtomicBoolean disposed = new AtomicBoolean();
		final AtomicReference<R> unpublished = new AtomicReference<>();
		mLoad = Single.fromCallable(() -> {
					R result = load(query, fullReload);
					unpublished.set(result);
					if (disposed.get()) {
						discard(unpublished.getAndSet(null));
					}
					return result;
				})
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.doOnDispose(() -> {
					disposed.set(true);
					discard(unpublished.getAndSet(null));
				})
				.subscribe(result -> {
					unpublished.set(null);
					mDataLoading = false;
					mReloadPending = false;
					publish(result);
					fireOnDataLoaded(isEmpty());
				}, error -> {
					// A failed load keeps the data shown before it.
					Log.e(TAG, "Loading data failed", error);
					mDataLoading = false;
					fireOnDataLoaded(isEmpty());
				});
	}
}
