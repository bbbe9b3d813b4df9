package com.lanvino.common.controller.contacts.local.data;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.lanvino.common.R;
import com.lanvino.common.util.SipAddressUtils;

/**
 * One number of a contact. The sub type is a ContactsContract phone type, or -999 for a softphone
 * (an address this app stores beside the Android contact, see ContactsDB).
 */
public class PhoneNumber implements Parcelable {

	public static final int SUB_TYPE_SOFTPHONE = -999;

	public enum MainType {
		PHONE_NUMBER,
		SIP_ADDRESS,
		IM_CUSTOM
	}

	@NonNull
	private MainType mMainType;
	private int mSubType;
	@Nullable
	private String mSubTypeLabel;
	@Nullable
	private String mNumber;

	/**
	 * True when a softphone number is kept as the Android contact's SIP address rather than in
	 * the app's own softphone table.
	 */
	public boolean sipNumberStoredInAndroid;

	public PhoneNumber(@NonNull MainType mainType, int subType, @Nullable String number) {
		mMainType = mainType;
		mSubType = subType;
		mNumber = number;
	}

	public PhoneNumber(@NonNull PhoneNumber other) {
		mMainType = other.mMainType;
		mSubType = other.mSubType;
		mSubTypeLabel = other.mSubTypeLabel;
		mNumber = other.mNumber;
		sipNumberStoredInAndroid = other.sipNumberStoredInAndroid;
	}

	protected PhoneNumber(@NonNull Parcel in) {
		mMainType = MainType.values()[in.readInt()];
		mSubType = in.readInt();
		mSubTypeLabel = in.readString();
		mNumber = in.readString();
		sipNumberStoredInAndroid = in.readInt() != 0;
	}

	@NonNull
	public MainType getMainType() {
		return mMainType;
	}

	public int getSubType() {
		return mSubType;
	}

	public void setSubType(int subType) {
		mSubType = subType;
	}

	@Nullable
	public String getSubTypeLabel() {
		return mSubTypeLabel;
	}

	public void setSubTypeLabel(@Nullable String label) {
		mSubTypeLabel = label;
	}

	@NonNull
	public String getNumber() {
		return mNumber == null ? "" : mNumber;
	}

	/**
	 * The number as shown: without its domain unless showUriDomain is set.
	 */
	@NonNull
	public String getNumber(boolean showUriDomain) {
		return showUriDomain ? getNumber() : SipAddressUtils.removeDomain(getNumber());
	}

	public void setNumber(@Nullable String number) {
		mNumber = number;
	}

	/**
	 * The label of the sub type: "Softphone" for softphones, SIP for SIP addresses, the custom
	 * label for custom types and Android's phone type label otherwise.
	 */
	@NonNull
	public String getSubTypeString(@NonNull Context context) {
		if (mSubType == SUB_TYPE_SOFTPHONE) {
			return context.getString(R.string.tPhoneTypeSoftphone);
		}
		if (mMainType == MainType.SIP_ADDRESS) {
			return context.getResources().getString(ContactsContract.CommonDataKinds.SipAddress.getTypeLabelResource(mSubType));
		}
		return ContactsContract.CommonDataKinds.Phone.getTypeLabel(context.getResources(), mSubType,
				TextUtils.isEmpty(mSubTypeLabel) ? "" : mSubTypeLabel).toString();
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) { return true; }
		if (!(o instanceof PhoneNumber)) { return false; }
		PhoneNumber that = (PhoneNumber) o;
		return mSubType == that.mSubType && mMainType == that.mMainType
				&& sipNumberStoredInAndroid == that.sipNumberStoredInAndroid
				&& TextUtils.equals(mSubTypeLabel, that.mSubTypeLabel)
				&& TextUtils.equals(getNumber(), that.getNumber());
	}

	@Override
	public int hashCode() {
		int result = mMainType.hashCode();
		result = 31 * result + mSubType;
		result = 31 * result + getNumber().hashCode();
		return result;
	}

	@Override
	public String toString() {
		return "PhoneNumber{" + mMainType + ", " + mSubType + ", '" + mNumber + "'}";
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(mMainType.ordinal());
		dest.writeInt(mSubType);
		dest.writeString(mSubTypeLabel);
		dest.writeString(mNumber);
		dest.writeInt(sipNumberStoredInAndroid ? 1 : 0);
	}

	public static final Creator<PhoneNumber> CREATOR = new Creator<PhoneNumber>() {
		@Override
		public PhoneNumber createFromParcel(Parcel in) {
			return new PhoneNumber(in);
		}

		@Override
		public PhoneNumber[] newArray(int size) {
			return new PhoneNumber[size];
		}
	};
}
