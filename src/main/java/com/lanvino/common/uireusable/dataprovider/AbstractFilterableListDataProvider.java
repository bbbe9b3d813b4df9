package com.lanvino.common.uireusable.dataprovider;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.util.Pair;

import java.util.ArrayList;
import java.util.List;

/**
 * A filterable provider over a list: the full data set is read by {@link #provideFullDataSet()}
 * and kept, and a new query filters the kept set without reading it again.
 */
public abstract class AbstractFilterableListDataProvider<DataType>
		extends AbstractFilterableDataProvider<DataType, Pair<List<DataType>, List<DataType>>> {

	@NonNull
	protected List<DataType> mDisplayedData = new ArrayList<>();
	@Nullable
	private List<DataType> mFullDataSet;

	/**
	 * Reads every item; runs on the io scheduler.
	 */
	@NonNull
	protected abstract List<DataType> provideFullDataSet();

	/**
	 * Picks the items that match a non-empty query; runs on the io scheduler.
	 */
	@NonNull
	protected abstract List<DataType> provideFilteredDataSet(@NonNull List<DataType> fullDataSet, @NonNull String query);

	@Override
	Pair<List<DataType>, List<DataType>> load(@NonNull String query, boolean reload) {
		List<DataType> full = mFullDataSet;
		if (reload || full == null) {
			full = provideFullDataSet();
		}
		return Pair.create(full, query.isEmpty() ? full : provideFilteredDataSet(full, query));
	}

	@Override
	void publish(Pair<List<DataType>, List<DataType>> result) {
		mFullDataSet = result.first;
		mDisplayedData = result.second;
	}

	@Override
	void release() {
		mFullDataSet = null;
		mDisplayedData = new ArrayList<>();
	}

	@Override
	public int getItemsCount() {
		return mDisplayedData.size();
	}

	/**
	 * @return the item, or null for a position outside the shown items
	 */
	@Nullable
	@Override
	public DataType getItemAt(int position) {
		return position >= 0 && position < mDisplayedData.size() ? mDisplayedData.get(position) : null;
	}

	@Override
	public boolean isEmpty() {
		return mDisplayedData.isEmpty();
	}
}
