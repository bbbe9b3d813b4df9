/*
 * Holds two nullable texts and writes them to a Parcel and reads them back in the same order.
 */
package com.lanvino.common.uiframework.lists.array;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Nullable;

/**
 * One row of an {@link ArrayListAdapter}: a primary text and a secondary text under it.
 */
public class ArrayListItem implements Parcelable {
	@Nullable
	private final String mPrimaryText;
	@Nullable
	private final String mSecondaryText;

	public ArrayListItem(@Nullable String primaryText, @Nullable String secondaryText) {
		mPrimaryText = primaryText;
		mSecondaryText = secondaryText;
	}

	@Nullable
	public String getPrimaryText() {
		return mPrimaryText;
	}

	@Nullable
	public String getSecondaryText() {
		return mSecondaryText;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Primary comes first and secondary second. createFromParcel reads them back in that order
		// because Java evaluates arguments left to right, so reordering either side swaps the
		// texts.
		dest.writeString(mPrimaryText);
		dest.writeString(mSecondaryText);
	}

	public static final Creator<ArrayListItem> CREATOR = new Creator<ArrayListItem>() {
		@Override
		public ArrayListItem createFromParcel(Parcel in) {
			return new ArrayListItem(in.readString(), in.readString());
		}

		@Override
		public ArrayListItem[] newArray(int size) {
			return new ArrayListItem[size];
		}
	};
}
