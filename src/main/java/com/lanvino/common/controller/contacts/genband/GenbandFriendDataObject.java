package com.lanvino.common.controller.contacts.genband;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.lanvino.common.controller.presence.BuddyPresence;
import com.lanvino.common.uireusable.datatypes.IPersonListItem;

/**
 * A Genband friend (personal address book entry or SIP buddy) or global directory entry, with the
 * presence watched for it. Names default to "" so callers can read them without null checks.
 */
public class GenbandFriendDataObject implements IPersonListItem, Comparable<GenbandFriendDataObject> {

	/** Where the entry comes from: SIP buddy, XMPP contact, personal or global address book. */
	public enum ContactType {
		eSip,
		eXmpp,
		ePab,
		eGab
	}

	private ContactType mType;
	/** user@domain of the account that holds the entry; the middle part of its key. */
	private final String mOwner;
	private String mNickName = "";
	private String mFirstName = "";
	private String mLastName = "";
	private String mSoftphone = "";
	private String mHomePhoneNumber = "";
	private String mBusinessPhoneNumber = "";
	private String mMobile = "";
	private String mFax = "";
	private String mPager = "";
	private String mEmail = "";
	private String mAvatarUrl = "";
	private Bitmap mPhotoBitmap;
	private boolean mBuddy;
	private boolean mSubscribed;
	private BuddyPresence mPresence;

	public GenbandFriendDataObject(ContactType type, String owner) {
		mType = type;
		mOwner = owner;
	}

	/**
	 * "SIP|user@domain|softphone" ("XMPP|..." for XMPP contacts), the form of buddy and friend keys.
	 */
	@NonNull
	@Override
	public String getUniqueIdentifier() {
		return (mType == ContactType.eXmpp ? "XMPP" : "SIP") + "|" + mOwner + "|" + mSoftphone;
	}

	public ContactType getType() {
		return mType;
	}

	public void setType(ContactType type) {
		mType = type;
	}

	public String getNickName() {
		return mNickName;
	}

	public void setNickName(String nickName) {
		mNickName = nickName;
	}

	@Override
	public String getFirstName() {
		return mFirstName;
	}

	public void setFirstName(String firstName) {
		mFirstName = firstName;
	}

	@Override
	public String getLastName() {
		return mLastName;
	}

	public void setLastName(String lastName) {
		mLastName = lastName;
	}

	/** "First Last"; else the nickname; else the softphone address. */
	@Override
	public String getDisplayName() {
		String name = ((mFirstName == null ? "" : mFirstName) + " " + (mLastName == null ? "" : mLastName)).trim();
		if (!name.isEmpty()) {
			return name;
		}
		return TextUtils.isEmpty(mNickName) ? mSoftphone : mNickName;
	}

	/** The SIP address calls and presence go to. */
	public String getSoftphone() {
		return mSoftphone;
	}

	public void setSoftphone(String softphone) {
		mSoftphone = softphone;
	}

	public String getHomePhoneNumber() {
		return mHomePhoneNumber;
	}

	public void setHomePhoneNumber(String homePhoneNumber) {
		mHomePhoneNumber = homePhoneNumber;
	}

	public String getBusinessPhoneNumber() {
		return mBusinessPhoneNumber;
	}

	public void setBusinessPhoneNumber(String businessPhoneNumber) {
		mBusinessPhoneNumber = businessPhoneNumber;
	}

	public String getMobile() {
		return mMobile;
	}

	public void setMobile(String mobile) {
		mMobile = mobile;
	}

	public String getFax() {
		return mFax;
	}

	public void setFax(String fax) {
		mFax = fax;
	}

	public String getPager() {
		return mPager;
	}

	public void setPager(String pager) {
		mPager = pager;
	}

	public String getEmail() {
		return mEmail;
	}

	public void setEmail(String email) {
		mEmail = email;
	}

	public String getAvatarUrl() {
		return mAvatarUrl;
	}

	public void setAvatarUrl(String avatarUrl) {
		mAvatarUrl = avatarUrl;
	}

	/** The avatar downloaded from the avatar URL, or null while none is. */
	public Bitmap getLoadedPhotoBitmap() {
		return mPhotoBitmap;
	}

	public void setPhotoBitmap(Bitmap photoBitmap) {
		mPhotoBitmap = photoBitmap;
	}

	/** Whether the friend's presence is watched ("show availability"). */
	public boolean isBuddy() {
		return mBuddy;
	}

	public void setBuddy(boolean buddy) {
		mBuddy = buddy;
	}

	public boolean isSubscribed() {
		return mSubscribed;
	}

	public void setSubscribed(boolean subscribed) {
		mSubscribed = subscribed;
	}

	/** Null while the presence is not watched. */
	@Override
	public BuddyPresence getPresence() {
		return mPresence;
	}

	public void setPresence(BuddyPresence presence) {
		mPresence = presence;
	}

	@Override
	public Uri getAvatarUri() {
		return TextUtils.isEmpty(mAvatarUrl) ? null : Uri.parse(mAvatarUrl);
	}

	@Override
	public Bitmap getPreloadedBitmap(Context context) {
		return mPhotoBitmap;
	}

	/** By display name, ignoring case. */
	@Override
	public int compareTo(@NonNull GenbandFriendDataObject other) {
		return getDisplayName().compareToIgnoreCase(other.getDisplayName());
	}
}
