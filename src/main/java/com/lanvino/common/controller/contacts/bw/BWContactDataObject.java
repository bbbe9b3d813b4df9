/*
 * Holds one directory person's fields, fixed at construction, and hands them to person lists
 * through IPersonListItem. Lists read the names, numbers and e-mail through the getters. The
 * display name is derived from these fields, and the same value drives the sort order, so entries
 * without a name still get a label and a place in the list.
 */
package com.lanvino.common.controller.contacts.bw;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.lanvino.common.controller.presence.BuddyPresence;
import com.lanvino.common.uireusable.datatypes.IPersonListItem;

/**
 * A person of the BroadWorks enterprise directory, listed by display name. No photo, no presence.
 */
public class BWContactDataObject implements IPersonListItem, Comparable<BWContactDataObject> {

	private final String mUserId;
	private final String mFirstName;
	private final String mLastName;
	private final String mNumber;
	private final String mExtension;
	private final String mMobile;
	private final String mEmailAddress;

	public BWContactDataObject(String userId, String firstName, String lastName, String number, String extension,
			String mobile, String emailAddress) {
		mUserId = userId;
		mFirstName = firstName;
		mLastName = lastName;
		mNumber = number;
		mExtension = extension;
		mMobile = mobile;
		mEmailAddress = emailAddress;
	}

	@Override
	public String getFirstName() {
		return mFirstName;
	}

	@Override
	public String getLastName() {
		return mLastName;
	}

	/** "First Last"; the number or extension for an entry without a name. */
	@Override
	public String getDisplayName() {
		// Trimming drops the joining space when one part is empty: "Ann" and "" give "Ann". Two
		// empty parts give "", which falls through to the numbers.
		String name = (mFirstName + " " + mLastName).trim();
		if (!name.isEmpty()) {
			return name;
		}
		// An empty number falls back to the extension: number "" and extension "204" give "204".
		return mNumber.isEmpty() ? mExtension : mNumber;
	}

	/** The BroadWorks user id, unique in the enterprise. */
	@NonNull
	@Override
	public String getUniqueIdentifier() {
		return mUserId;
	}

	public String getNumber() {
		return mNumber;
	}

	public String getExtension() {
		return mExtension;
	}

	public String getMobile() {
		return mMobile;
	}

	public String getEmailAddress() {
		return mEmailAddress;
	}

	@Nullable
	@Override
	public Uri getAvatarUri() {
		return null;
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

	@Override
	public int compareTo(@NonNull BWContactDataObject other) {
		// Comparing by the derived name, ignoring case, puts entries without names among the
		// others by their number or extension.
		return getDisplayName().compareToIgnoreCase(other.getDisplayName());
	}
}
