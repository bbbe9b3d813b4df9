package com.lanvino.common.uireusable.datatypes;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.annotation.Nullable;

import com.lanvino.common.controller.presence.BuddyPresence;

/**
 * A person shown in the contact lists: names, avatar and presence.
 */
public interface IPersonListItem extends IdentifiableDataItem {
	String getFirstName();

	String getLastName();

	String getDisplayName();

	@Nullable
	Uri getAvatarUri();

	/**
	 * An avatar already in memory, shown instead of loading {@link #getAvatarUri()}.
	 */
	@Nullable
	Bitmap getPreloadedBitmap(Context context);

	BuddyPresence getPresence();
}
