package com.lanvino.common.controller.contacts.local;

import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.lanvino.common.controller.contacts.local.data.ContactEmailAddressData;
import com.lanvino.common.controller.contacts.local.data.PhoneNumber;
import com.lanvino.common.controller.presence.BuddyPresence;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import io.reactivex.Maybe;

/**
 * A person as the contact screens show and edit it: an Android contact (id = ContactsContract
 * contact id) with the softphones and SIP extension that ContactsDB keeps for it, or a buddy or
 * directory entry shown in the same form (empty id).
 */
public class Contact {

	public enum Type {
		LOCAL,
		BUDDY,
		LOCAL_AND_BUDDY,
		LDAP,
		GENBAND_FRIEND,
		GENBAND_DIRECTORY
	}

	@NonNull private final Type mType;
	@NonNull private final String mId;
	@Nullable private String mBuddyKey;
	@Nullable private String mDisplayName;
	@Nullable private String mFirstName;
	@Nullable private String mLastName;
	@Nullable private String mNickname;
	@Nullable private String mCompany;
	@Nullable private Bitmap mPhoto;
	@Nullable private String mPhotoUri;
	@Nullable private BuddyPresence mPresence;
	@NonNull private String mSipAddress = "";
	@NonNull private String mExtension = "";
	@NonNull private String mDomain = "";
	@NonNull private String mAccountId = "";
	@NonNull private final List<PhoneNumber> mPhones = new ArrayList<>();
	@NonNull private final List<PhoneNumber> mSoftphones = new ArrayList<>();
	@NonNull private final List<ContactEmailAddressData> mEmails = new ArrayList<>();

	public Contact(@NonNull Type type, @NonNull String id) {
		mType = type;
		mId = id;
	}

	/**
	 * Deep copy: the number and e-mail entries are copied, so editing the copy leaves this one as
	 * it was (the edit screen compares the two to find changes).
	 */
	public Contact(@NonNull Contact other) {
		mType = other.mType;
		mId = other.mId;
		mBuddyKey = other.mBuddyKey;
		mDisplayName = other.mDisplayName;
		mFirstName = other.mFirstName;
		mLastName = other.mLastName;
		mNickname = other.mNickname;
		mCompany = other.mCompany;
		mPhoto = other.mPhoto;
		mPhotoUri = other.mPhotoUri;
		mPresence = other.mPresence;
		mSipAddress = other.mSipAddress;
		mExtension = other.mExtension;
		mDomain = other.mDomain;
		mAccountId = other.mAccountId;
		for (PhoneNumber phone : other.mPhones) {
			mPhones.add(new PhoneNumber(phone));
		}
		for (PhoneNumber phone : other.mSoftphones) {
			mSoftphones.add(new PhoneNumber(phone));
		}
		for (ContactEmailAddressData email : other.mEmails) {
			mEmails.add(email.copy(email.getEmail(), email.getType(), email.getLabel()));
		}
	}

	@NonNull
	public Type getType() {
		return mType;
	}

	@NonNull
	public String getId() {
		return mId;
	}

	/**
	 * The id as a number (favorites are keyed by it); -1 when the contact has no numeric id.
	 */
	public int getIntId() {
		try {
			return Integer.parseInt(mId);
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	/**
	 * True for buddies, whose SIP extension is what the app watches for presence.
	 */
	public boolean isBuddy() {
		return mType == Type.BUDDY || mType == Type.LOCAL_AND_BUDDY;
	}

	public void setBuddyKey(@Nullable String buddyKey) {
		mBuddyKey = buddyKey;
	}

	@Nullable
	public String getDisplayName() {
		return mDisplayName;
	}

	public void setDisplayName(@Nullable String displayName) {
		mDisplayName = displayName;
	}

	@Nullable
	public String getFirstName() {
		return mFirstName;
	}

	public void setFirstName(@Nullable String firstName) {
		mFirstName = firstName;
	}

	@Nullable
	public String getLastName() {
		return mLastName;
	}

	public void setLastName(@Nullable String lastName) {
		mLastName = lastName;
	}

	@Nullable
	public String getNickname() {
		return mNickname;
	}

	public void setNickname(@Nullable String nickname) {
		mNickname = nickname;
	}

	@Nullable
	public String getCompany() {
		return mCompany;
	}

	public void setCompany(@Nullable String company) {
		mCompany = company;
	}

	/**
	 * A photo set here (picked in the editor, or a buddy's avatar) is what saving writes to the
	 * contact.
	 */
	@Nullable
	Bitmap getPhoto() {
		return mPhoto;
	}

	public void setPhoto(@Nullable Bitmap photo) {
		mPhoto = photo;
	}

	@Nullable
	public String getPhotoUri() {
		return mPhotoUri;
	}

	public void setPhotoUri(@Nullable String photoUri) {
		mPhotoUri = photoUri;
	}

	public boolean hasPhoto() {
		return mPhoto != null || !TextUtils.isEmpty(mPhotoUri);
	}

	/**
	 * The photo set on this contact, else the one behind its photo URI, else the Android contact's
	 * photo; empty when there is none. Reads storage, so subscribe off the main thread.
	 */
	@NonNull
	public Maybe<Bitmap> getPhotoAsMaybe(@NonNull Context context) {
		return Maybe.fromCallable(() -> {
			if (mPhoto != null) {
				return mPhoto;
			}
			InputStream stream = null;
			if (!TextUtils.isEmpty(mPhotoUri)) {
				stream = context.getContentResolver().openInputStream(Uri.parse(mPhotoUri));
			} else if (getIntId() >= 0) {
				stream = ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(),
						ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, getIntId()), true);
			}
			if (stream == null) {
				return null;
			}
			try {
				return BitmapFactory.decodeStream(stream);
			} finally {
				stream.close();
			}
		});
	}

	@Nullable
	public BuddyPresence getPresence() {
		return mPresence;
	}

	public void setPresence(@Nullable BuddyPresence presence) {
		mPresence = presence;
	}

	@NonNull
	public String getSipAddress() {
		return mSipAddress;
	}

	public void setSipAddress(@Nullable String sipAddress) {
		mSipAddress = sipAddress == null ? "" : sipAddress;
	}

	@NonNull
	public String getExtension() {
		return mExtension;
	}

	public void setExtension(@Nullable String extension) {
		mExtension = extension == null ? "" : extension;
	}

	@NonNull
	public String getDomain() {
		return mDomain;
	}

	public void setDomain(@Nullable String domain) {
		mDomain = domain == null ? "" : domain;
	}

	/**
	 * "extension@domain", or "" when the contact has no extension.
	 */
	@NonNull
	public String getExtensionWithDomain() {
		if (TextUtils.isEmpty(mExtension)) {
			return "";
		}
		return TextUtils.isEmpty(mDomain) ? mExtension : mExtension + "@" + mDomain;
	}

	/**
	 * The nickname of the account the extension belongs to.
	 */
	@NonNull
	public String getAccountId() {
		return mAccountId;
	}

	public void setAccount(@Nullable String accountNickname) {
		mAccountId = accountNickname == null ? "" : accountNickname;
	}

	/** The Android phone numbers; callers edit this list in place. */
	@NonNull
	public List<PhoneNumber> getPhones() {
		return mPhones;
	}

	/** The softphones kept in ContactsDB; callers edit this list in place. */
	@NonNull
	public List<PhoneNumber> getSoftphones() {
		return mSoftphones;
	}

	/**
	 * Every number to offer for a call: phones, then the SIP address, then softphones.
	 */
	@NonNull
	public List<PhoneNumber> getAllPhoneNumbers() {
		List<PhoneNumber> all = new ArrayList<>(mPhones);
		if (!TextUtils.isEmpty(mSipAddress)) {
			PhoneNumber sip = new PhoneNumber(PhoneNumber.MainType.SIP_ADDRESS, PhoneNumber.SUB_TYPE_SOFTPHONE, mSipAddress);
			sip.sipNumberStoredInAndroid = true;
			all.add(sip);
		}
		all.addAll(mSoftphones);
		return all;
	}

	/** Callers edit this list in place. */
	@NonNull
	public List<ContactEmailAddressData> getEmails() {
		return mEmails;
	}

	/**
	 * Compares everything that saving writes, so an edited copy differs from the original.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) { return true; }
		if (!(o instanceof Contact)) { return false; }
		Contact that = (Contact) o;
		return mType == that.mType && mId.equals(that.mId)
				&& TextUtils.equals(mDisplayName, that.mDisplayName)
				&& TextUtils.equals(mFirstName, that.mFirstName)
				&& TextUtils.equals(mLastName, that.mLastName)
				&& TextUtils.equals(mNickname, that.mNickname)
				&& TextUtils.equals(mCompany, that.mCompany)
				&& mPhoto == that.mPhoto
				&& TextUtils.equals(mPhotoUri, that.mPhotoUri)
				&& mSipAddress.equals(that.mSipAddress)
				&& mExtension.equals(that.mExtension)
				&& mDomain.equals(that.mDomain)
				&& mAccountId.equals(that.mAccountId)
				&& mPhones.equals(that.mPhones)
				&& mSoftphones.equals(that.mSoftphones)
				&& mEmails.equals(that.mEmails);
	}

	@Override
	public int hashCode() {
		return Objects.hash(mType, mId, mDisplayName, mExtension, mPhones);
	}

	@NonNull
	@Override
	public String toString() {
		return "Contact{" + mType + ", id=" + mId + ", name=" + mDisplayName + ", phones=" + mPhones
				+ ", softphones=" + mSoftphones + ", sip=" + mSipAddress + ", ext=" + getExtensionWithDomain()
				+ ", account=" + mAccountId + ", buddy=" + mBuddyKey + "}";
	}
}
