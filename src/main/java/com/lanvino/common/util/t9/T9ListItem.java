package com.lanvino.common.util.t9;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.annotation.NonNull;

import com.lanvino.common.controller.presence.BuddyPresence;
import com.lanvino.common.uireusable.datatypes.IPersonListItem;

/**
 * A contact's number found by the dialer's quick (T9) search; a row of the contact list adapters,
 * named by the contact's display name, without avatar or presence.
 */
public class T9ListItem implements IPersonListItem {

	private final String mName;
	private final String mNumber;

	public T9ListItem(String name, String number) {
		mName = name;
		mNumber = number;
	}

	public String getName() {
		return mName;
	}

	public String getNumber() {
		return mNumber;
	}

	/** One row per number: the number tells the rows apart. */
	@NonNull
	@Override
	public String getUniqueIdentifier() {
		return mNumber;
	}

	@Override
	public String getFirstName() {
		return mName;
	}

	@Override
	public String getLastName() {
		return "";
	}

	@Override
	public String getDisplayName() {
		return mName;
	}

	@Override
	public Uri getAvatarUri() {
		return null;
	}

	@Override
	public Bitmap getPreloadedBitmap(Context context) {
		return null;
	}

	@Override
	public BuddyPresence getPresence() {
		return null;
	}
}
