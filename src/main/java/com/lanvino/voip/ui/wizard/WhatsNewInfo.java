package com.lanvino.voip.ui.wizard;

import android.support.annotation.DrawableRes;

/**
 * One What's New page: its picture, title and text, and whether the user has seen it.
 */
public class WhatsNewInfo {
	@DrawableRes
	private final int mDrawableId;
	private final String mTitle;
	private final String mDescription;
	private boolean mSeen;

	public WhatsNewInfo(@DrawableRes int drawableId, String title, String description, boolean seen) {
		mDrawableId = drawableId;
		mTitle = title;
		mDescription = description;
		mSeen = seen;
	}

	@DrawableRes
	public int getDrawableId() {
		return mDrawableId;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getDescription() {
		return mDescription;
	}

	public boolean isSeen() {
		return mSeen;
	}

	public void setSeen(boolean seen) {
		mSeen = seen;
	}
}
