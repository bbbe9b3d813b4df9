/*
 * Describes a pending buddy or subscription request (URI, display name, account nickname, protocol
 * type and a new flag) for display in person lists. It can be passed as an Android Parcel or
 * through Java serialization. Identity for equals and hashCode rests on the account, type and URI
 * only. Several list-item getters return fixed placeholders because a request has no presence,
 * avatar URI or split name.
 */
package com.lanvino.common.controller.contacts.buddy;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.lanvino.common.R;
import com.lanvino.common.controller.presence.BuddyPresence;
import com.lanvino.common.modules.glide.GlideApp;
import com.lanvino.common.uireusable.datatypes.IPersonListItem;

import java.io.Serializable;

public class BuddyRequest implements IBuddyRequest, Parcelable, IPersonListItem, Serializable {

    private String mUri;

    private String mDisplayName;

    private String mAccountNick;

    private EBuddyRequestType mType;
    private boolean mIsNewRequest;

    /**
     * All fields are stored as given. Null is allowed, and equals, hashCode and the parcel code
     * each handle it.
     */
    public BuddyRequest(String uri, String displayName, String accountNick, EBuddyRequestType type, boolean isNewRequest) {
        mUri = uri;
        mDisplayName = displayName;
        mAccountNick = accountNick;
        mType = type;
        mIsNewRequest = isNewRequest;
    }

    @Override
    public String getUri() {
        return mUri;
    }

    @Override
    public void setUri(String uri) {
        mUri = uri;
    }

    @Override
    public String getDisplayName() {
        return mDisplayName;
    }

    @Nullable
    @Override
    public Bitmap getPreloadedBitmap(Context ctx) {
        // Loads the bundled request avatar as a 100x100 bitmap through Glide and waits for the
        // result. Any exception is printed and null is returned, so callers must cope with no
        // bitmap.
        try {
            return GlideApp.with(ctx)
                    .asBitmap()
                    .load(R.drawable.xmpp_buddy_request_avatar)
                    .into(100, 100)
                    .get();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void setDisplayName(String name) {
        mDisplayName = name;
    }

    @Override
    public EBuddyRequestType getType() {
        return mType;
    }

    @Override
    public void setType(final EBuddyRequestType type) {
        mType = type;
    }

    public boolean isNewRequest() {
        return mIsNewRequest;
    }

    public void setIsNewRequest(boolean b) {
        mIsNewRequest = b;
    }

    public String getAccountNickname() {
        return mAccountNick;
    }

    public void setAccountNickname(String acc) {
        mAccountNick = acc;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Uses the same three fields as equals, so requests that are equal also hash alike. A null
        // field contributes 0.
        result = prime * result + ((mAccountNick == null) ? 0 : mAccountNick.hashCode());
        result = prime * result + ((mType == null) ? 0 : mType.hashCode());
        result = prime * result + ((mUri == null) ? 0 : mUri.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        BuddyRequest other = (BuddyRequest) obj;
        if (mAccountNick == null) {
            if (other.mAccountNick != null)
                return false;
        } else if (!mAccountNick.equals(other.mAccountNick))
            return false;
        if (mType != other.mType)
            return false;
        if (mUri == null) {
            if (other.mUri != null)
                return false;
        } else if (!mUri.equals(other.mUri))
            return false;
        return true;
    }

    @Override
    public String toString() {
        return "BuddyRequest [uri=" + mUri + ", displayName=" + mDisplayName + ", accId="
                + mAccountNick + ", type=" + mType + ", isNew=" + mIsNewRequest + "]";
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        dest.writeString(this.mUri);
        dest.writeString(this.mDisplayName);
        dest.writeString(this.mAccountNick);
        // The type is written as its ordinal, with -1 marking null. For example, Genband is
        // written as 1.
        dest.writeInt(this.mType == null ? -1 : this.mType.ordinal());
        // The boolean is stored as one byte, 1 or 0, and is read back as any nonzero value meaning
        // true.
        dest.writeByte(this.mIsNewRequest ? (byte) 1 : (byte) 0);
    }

    /**
     * The fields are read in exactly the order writeToParcel writes them. Changing one side alone
     * would shift every later field.
     */
    protected BuddyRequest(@NonNull Parcel in) {
        this.mUri = in.readString();
        this.mDisplayName = in.readString();
        this.mAccountNick = in.readString();
        int tmpMType = in.readInt();
        // The ordinal is mapped back through values(), so reordering EBuddyRequestType would
        // change how existing parcels decode.
        this.mType = tmpMType == -1 ? null : EBuddyRequestType.values()[tmpMType];
        this.mIsNewRequest = in.readByte() != 0;
    }

    public static final Parcelable.Creator<BuddyRequest> CREATOR = new Parcelable.Creator<BuddyRequest>() {
        @Override
        public BuddyRequest createFromParcel(@NonNull Parcel source) {
            return new BuddyRequest(source);
        }

        @Override
        public BuddyRequest[] newArray(int size) {
            return new BuddyRequest[size];
        }
    };

    @Override
    @Nullable
    public Uri getAvatarUri() {
        return null;
    }

    @Override
    public char getIndexLetter() {
        // Returns the zero character, so requests are not grouped by any letter.
        return 0;
    }

    @Nullable
    @Override
    public String getLastName() {
        return null;
    }

    @Nullable
    @Override
    public BuddyPresence getPresence() {
        return null;
    }

    @Nullable
    @Override
    public String getFirstName() {
        // The display name stands in for the first name, so name-based list code shows the whole
        // display name.
        return mDisplayName;
    }

    @NonNull
    @Override
    public String getUniqueIdentifier() {
        // The URI is the unique identifier, matching its role in equals.
        return mUri;
    }
}
