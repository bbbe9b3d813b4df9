package com.lanvino.common.util.genband;

import android.graphics.Bitmap;

import com.lanvino.common.controller.contacts.genband.GenbandFriendDataObject;

/**
 * Pairs an avatar bitmap with the URL it was loaded from, so a changed URL invalidates the cached
 * image.
 */
class PabAvatarInfo {

	private String mAvatarUrl;
	private Bitmap mAvatar;

	public PabAvatarInfo(String avatarUrl) {
		super();
		this.mAvatarUrl = avatarUrl;
	}

	/**
	 * A null friend leaves both fields null.
	 */
	public PabAvatarInfo(GenbandFriendDataObject friendData) {
		super();
		if (friendData != null) {
			this.mAvatarUrl = friendData.getAvatarUrl();
			this.mAvatar=friendData.getLoadedPhotoBitmap();
		}	
	}

	/**
	 * @return the mAvatarUrl
	 */
	public String getAvatarUrl() {
		return mAvatarUrl;
	}

	/**
	 * @param avatarUrl the avatarUrl to set
	 */
	public void setAvatarUrl(String avatarUrl) {
		this.mAvatarUrl = avatarUrl;
	}

	/**
	 * @return the avatar
	 */
	public Bitmap getAvatar() {
		return mAvatar;
	}

	/**
	 * @param avatar the avatar to set
	 */
	public void setAvatar(Bitmap avatar) {
		this.mAvatar = avatar;
	}
}
