package com.lanvino.common.uireusable.dataprovider;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * A filterable provider over a content provider: each load queries again, the full set for an
 * empty query and the filtered set otherwise; items are built from the shown cursor on demand.
 */
public abstract class AbstractFilterableCursorDataProvider<DataType> extends AbstractFilterableDataProvider<DataType, Cursor> {

	private final Context mContext;
	@NonNull
	protected final ContentResolver mContentResolver;
	protected Cursor mDisplayedData;

	public AbstractFilterableCursorDataProvider(@NonNull Context context) {
		mContext = context.getApplicationContext();
		mContentResolver = mContext.getContentResolver();
	}

	public Context getContext() {
		return mContext;
	}

	/**
	 * Runs on the io scheduler.
	 */
	@NonNull
	protected abstract Cursor provideFullDataSet(@NonNull ContentResolver contentResolver);

	/**
	 * Runs on the io scheduler, for a non-empty query.
	 */
	@NonNull
	protected abstract Cursor provideFilteredDataSet(@NonNull ContentResolver contentResolver, @NonNull String query);

	/**
	 * Builds the item at the position of the cursor.
	 */
	@NonNull
	protected abstract DataType constructDataObject(@NonNull Cursor data, int position);

	@Override
	Cursor load(@NonNull String query, boolean reload) {
		return query.isEmpty() ? provideFullDataSet(mContentResolver) : provideFilteredDataSet(mContentResolver, query);
	}

	@Override
	void publish(Cursor result) {
		release();
		mDisplayedData = result;
	}

	@Override
	void release() {
		if (mDisplayedData != null) {
			mDisplayedData.close();
			mDisplayedData = null;
		}
	}

	@Override
	void discard(@Nullable Cursor result) {
		if (result != null) {
			result.close();
		}
	}

	@Override
	public int getItemsCount() {
		return mDisplayedData == null ? 0 : mDisplayedData.getCount();
	}

	/**
	 * @return the item, or null for a position outside the shown rows
	 */
	@Nullable
	@Override
	public DataType getItemAt(int position) {
		return position >= 0 && position < getItemsCount() ? constructDataObject(mDisplayedData, position) : null;
	}

	@Override
	public boolean isEmpty() {
		return getItemsCount() == 0;
	}
}
