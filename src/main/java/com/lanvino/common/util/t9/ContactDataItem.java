package com.lanvino.common.util.t9;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.lanvino.common.controller.presence.BuddyPresence;
import com.lanvino.common.uireusable.datatypes.IPersonListItem;

/**
 * A row of the phone-book contacts list: the contact's names and photo and, for a search, the
 * data that matched (a number, an e-mail or a SIP address) with the label of its kind. Presence
 * comes from the list's presence matcher, not from the row.
 */
public class ContactDataItem implements IPersonListItem {

	@NonNull private final String mId;
	@NonNull private final String mFirstName;
	@NonNull private final String mLastName;
	@NonNull private final String mQueryData;
	@NonNull private final String mQueryDataType;
	@Nullable private final String mImageUri;
	private final int mImageId;

	private ContactDataItem(Builder builder) {
		mId = builder.mId;
		mFirstName = builder.mFirstName;
		mLastName = builder.mLastName;
		mQueryData = builder.mQueryData;
		mQueryDataType = builder.mQueryDataType;
		mImageUri = builder.mImageUri;
		mImageId = builder.mImageId;
	}

	public static Builder createBuilder() {
		return new Builder();
	}

	@NonNull
	@Override
	public String getUniqueIdentifier() {
		return mId;
	}

	@Override
	public String getFirstName() {
		return mFirstName;
	}

	@Override
	public String getLastName() {
		return mLastName;
	}

	@Override
	public String getDisplayName() {
		return (mFirstName + " " + mLastName).trim();
	}

	/** The matched data of a search; "" in the full list. */
	@NonNull
	public String getQueryData() {
		return mQueryData;
	}

	/** The label of the matched data's kind ("Phone", "Email", ...); "" when there is none. */
	@NonNull
	public String getQueryDataType() {
		return mQueryDataType;
	}

	/** The photo, or null when the contact has none (no photo id). */
	@Nullable
	@Override
	public Uri getAvatarUri() {
		return mImageId != 0 && !TextUtils.isEmpty(mImageUri) ? Uri.parse(mImageUri) : null;
	}

	@Nullable
	@Override
	public Bitmap getPreloadedBitmap(Context context) {
		return null;
	}

	@Nullable
	@Override
	public BuddyPresence getPresence() {
		return null;
	}

	/** Null values become "" (no image for the URI). */
	public static class Builder {
		private String mId = "";
		private String mFirstName = "";
		private String mLastName = "";
		private String mQueryData = "";
		private String mQueryDataType = "";
		private String mImageUri;
		private int mImageId;

		public Builder setId(@Nullable String id) {
			mId = id == null ? "" : id;
			return this;
		}

		public Builder setFirstName(@Nullable String firstName) {
			mFirstName = firstName == null ? "" : firstName;
			return this;
		}

		public Builder setLastName(@Nullable String lastName) {
			mLastName = lastName == null ? "" : lastName;
			return this;
		}

		public Builder setQueryData(@Nullable String queryData) {
			mQueryData = queryData == null ? "" : queryData;
			return this;
		}

		public Builder setQueryDataType(@Nullable String queryDataType) {
			mQueryDataType = queryDataType == null ? "" : queryDataType;
			return this;
		}

		public Builder setImageUri(@Nullable String imageUri) {
			mImageUri = imageUri;
			return this;
		}

		public Builder setImageId(int imageId) {
			mImageId = imageId;
			return this;
		}

		public ContactDataItem build() {
			return new ContactDataItem(this);
		}
	}
}
