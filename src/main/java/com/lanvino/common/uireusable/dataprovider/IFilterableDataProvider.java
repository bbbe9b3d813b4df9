package com.lanvino.common.uireusable.dataprovider;

import android.support.annotation.NonNull;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A data provider whose items are loaded off the main thread and filtered by a text query;
 * listeners hear when a load starts and ends.
 */
public interface IFilterableDataProvider<DataType> extends ISimpleDataProvider<DataType> {

	/**
	 * Marks a setter whose value is only stored: the caller has to call
	 * {@link IFilterableDataProvider#refilter()} for it to show.
	 */
	@Documented
	@Retention(RetentionPolicy.SOURCE)
	@Target({ElementType.METHOD})
	@interface RefilteringNeeded {
	}

	interface DataProviderListener {
		void onDataLoading();

		void onDataLoaded(boolean isEmpty);
	}

	/**
	 * Filters the full data set by the query; an empty query shows everything.
	 */
	void filterData(@NonNull CharSequence query);

	/**
	 * Loads the full data set again and applies the current query.
	 */
	void refilter();

	@NonNull
	String getSearchQuery();

	boolean isDataLoading();

	boolean isEmpty();

	boolean isDestroyed();

	/**
	 * The listener is held weakly, so the caller must keep a strong reference to it.
	 */
	void attachWeakListener(@NonNull DataProviderListener listener);

	void detachWeakListener(@NonNull DataProviderListener listener);
}
