/*
 * A favorite contact stored as a row of the "Favorites" SQLite table through StorIO column
 * annotations. It can also be passed between components as a Parcel or through Java serialization,
 * and it serves list screens as an indexed person item. Instances come from the Builder, the full
 * constructor, the no-argument constructor or the Parcel constructor. The Parcel constructor must
 * read fields in exactly the order writeToParcel writes them.
 */
package com.lanvino.common.controller.contacts.local.favorites;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.IntDef;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.lanvino.common.controller.presence.BuddyPresence;
import com.lanvino.common.customelements.internal.views.indexer.IndexedItem;
import com.lanvino.common.uireusable.datatypes.IPersonListItem;
import com.lanvino.common.uireusable.datatypes.IdentifiableDataItem;
import com.pushtorefresh.storio3.sqlite.annotations.StorIOSQLiteColumn;
import com.pushtorefresh.storio3.sqlite.annotations.StorIOSQLiteType;

import java.io.Serializable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@SuppressWarnings("NullableProblems")
@StorIOSQLiteType(table = "Favorites", generateTableClass = false)
public class FavoriteDataItem implements IndexedItem, IdentifiableDataItem, Serializable, Parcelable, IPersonListItem {

    /**
     * Rebuilds items through the Parcel constructor, so it depends on that constructor's read
     * order matching writeToParcel.
     */
    public static final Creator<FavoriteDataItem> CREATOR = new Creator<FavoriteDataItem>() {
        @Override
        public FavoriteDataItem createFromParcel(@NonNull Parcel in) {
            return new FavoriteDataItem(in);
        }

        @Override
        public FavoriteDataItem[] newArray(int size) {
            return new FavoriteDataItem[size];
        }
    };

    private static final long serialVersionUID = 1L;

    /**
     * Values for preferredAction. The IntDef below is kept only at source level, so an int read
     * from the database or a Parcel is not checked against these three values.
     */
    public static final int ACTION_TYPE_NONE = 0;
    public static final int ACTION_TYPE_CALL = 1;
    public static final int ACTION_TYPE_MESSAGE = 2;

    @Retention(RetentionPolicy.SOURCE)
    @IntDef({ACTION_TYPE_NONE, ACTION_TYPE_CALL, ACTION_TYPE_MESSAGE})
    public @interface ActionType {}

    /**
     * Primary key column. equals, hashCode and getUniqueIdentifier all depend on it.
     */
    @StorIOSQLiteColumn(name = "_id", key = true)
    public int id;

    /**
     * Keeps this default when an item is made through the no-argument constructor and name is
     * never assigned afterwards.
     */
    @NonNull
    @StorIOSQLiteColumn(name = "name")
    public String name = "Unknown";

    @Nullable
    @StorIOSQLiteColumn(name = "preferred_address")
    public String preferredAddress;

    @StorIOSQLiteColumn(name = "preferred_action")
    public int preferredAction;

    @Nullable
    @StorIOSQLiteColumn(name = "image_uri")
    public String imageUri;

    @NonNull
    @Override
    public String getDisplayName() {
        return name;
    }

    @Override
    public char getIndexLetter() {
        // Precondition: name must have at least one character, otherwise charAt(0) throws
        // StringIndexOutOfBoundsException.
        return name.charAt(0);
    }

    /**
     * id and name are required up front. preferredAction stays 0 (ACTION_TYPE_NONE) and the two
     * strings stay null unless their setters are called, and each setter returns the builder for
     * chaining.
     */
    public static class Builder {

        @NonNull
        private String mName;

        private int mId;

        @Nullable
        private String mPreferredAddress;

        private int mPreferredAction;

        @Nullable
        private String mImageUri;

        public Builder(int id, @NonNull String name) {
            mId = id;
            mName = name;
        }

        public Builder setPreferredAddress(@Nullable String preferredAddress) {
            mPreferredAddress = preferredAddress;
            return this;
        }

        public Builder setPreferredAction(@ActionType int preferredAction) {
            mPreferredAction = preferredAction;
            return this;
        }

        public Builder setImageUri(@Nullable String imageUri) {
            mImageUri = imageUri;
            return this;
        }

        public FavoriteDataItem build() {
            return new FavoriteDataItem(mId, mName, mPreferredAddress, mPreferredAction, mImageUri);
        }
    }

    public static Builder builder(int id, @NonNull String name) {
        return new Builder(id, name);
    }

    /**
     * Leaves id at 0, name at "Unknown", preferredAction at ACTION_TYPE_NONE and both strings
     * null. It can be reached only from this package.
     */
    FavoriteDataItem() {}

    public FavoriteDataItem(int id, @NonNull String name, @Nullable String preferredAddress, @ActionType int preferredAction, @Nullable String imageUri) {
        this.id = id;
        this.name = name;
        this.preferredAddress = preferredAddress;
        this.preferredAction = preferredAction;
        this.imageUri = imageUri;
    }

    /**
     * Reads int, string, string, int, string, which mirrors writeToParcel. Reordering either side
     * would shift every later field.
     */
    protected FavoriteDataItem(@NonNull Parcel in) {
        id = in.readInt();
        name = in.readString();
        preferredAddress = in.readString();
        //noinspection ResourceType
        preferredAction = in.readInt();
        imageUri = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeString(preferredAddress);
        dest.writeInt(preferredAction);
        dest.writeString(imageUri);
    }

    /**
     * Compares all five persisted fields. The address and image URI may both be null and still
     * count as equal, while name is dereferenced directly because it is treated as non-null.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) { return true; }
        if (!(o instanceof FavoriteDataItem)) { return false; }

        FavoriteDataItem that = (FavoriteDataItem) o;

        if (id != that.id) { return false; }
        if (preferredAction != that.preferredAction) { return false; }

        if (!name.equals(that.name)) { return false; }

        if (this.preferredAddress != null ? !this.preferredAddress
                .equals(that.preferredAddress) : that.preferredAddress != null) {
            return false;
        }

        return this.imageUri != null ? this.imageUri.equals(that.imageUri) : that.imageUri == null;
    }

    @Override
    public int hashCode() {
        // Combines the same five fields as equals with the usual multiplier of 31, and a null
        // string adds 0. Items that are equal therefore always hash alike.
        int result = id;
        result = 31 * result + name.hashCode();
        result = 31 * result + (preferredAddress != null ? preferredAddress.hashCode() : 0);
        result = 31 * result + preferredAction;
        result = 31 * result + (imageUri != null ? imageUri.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "FavoriteDataItem{" +
                "mId=" + id +
                ", mName='" + name + '\'' +
                ", mPreferredAddress='" + preferredAddress + '\'' +
                ", mPreferredAction=" + preferredAction +
                ", mImageUri='" + imageUri + '\'' +
                '}';
    }

    @NonNull
    @Override
    public String getUniqueIdentifier() {
        // The decimal text of the database id, so id 42 gives "42".
        return String.valueOf(id);
    }

    @Override
    public String getFirstName() {
        // The whole name is returned as the first name, and getLastName is always empty.
        return name;
    }

    @Override
    public String getLastName() {
        return "";
    }

    @Override
    public BuddyPresence getPresence() {
        // Favorites carry no presence and no preloaded bitmap, so both of these return null.
        return null;
    }

    @Nullable
    @Override
    public Bitmap getPreloadedBitmap(Context context) {
        return null;
    }

    @Nullable
    @Override
    public Uri getAvatarUri() {
        // A null or empty imageUri yields null instead of a parsed empty Uri.
        if (!TextUtils.isEmpty(imageUri)) {
            return Uri.parse(imageUri);
        }
        return null;
    }
}
