/*
 * Defines the common contact model for a chat buddy: display, first and last names, an IM address,
 * a presence and an avatar bitmap, plus what list, chip and index views need. SipBuddy and
 * XmppBuddy extend it and override how names are resolved. getIndexLetter reads the global contact
 * sort-order setting on every call, so the grouping letter follows the current setting. The round
 * avatar is cropped lazily from the plain avatar and cached until setAvatar replaces it.
 */
package com.lanvino.common.controller.contacts.buddy;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.contacts.ContactsSortBy;
import com.lanvino.common.controller.im.BuddyKeyUtils;
import com.lanvino.common.controller.presence.BuddyPresence;
import com.lanvino.common.controller.presence.refactoring.EPresenceStatus;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.customelements.internal.views.indexer.IndexedItem;
import com.lanvino.common.uireusable.datatypes.IBundable;
import com.lanvino.common.uireusable.datatypes.ICommunityIcon;
import com.lanvino.common.uireusable.datatypes.IPersonListItem;
import com.lanvino.common.uireusable.datatypes.IdentifiableChipEntry;
import com.lanvino.common.uireusable.datatypes.IdentifiableDataItem;
import com.lanvino.common.util.BitmapUtils;

public abstract class Buddy implements IndexedItem, IdentifiableDataItem, IdentifiableChipEntry, IBundable, IPersonListItem, ICommunityIcon {
    /**
     * The constructor sets all three names to "". The first and last name setters also turn null
     * into "", but setDisplayName stores whatever it is given.
     */
    private String mDisplayName;
    private String mFirstName;
    private String mLastName;

    /**
     * Starting with an Unknown status and an empty note lets presence readers work before any
     * presence arrives. setPresence can still store null, so the presence-based getters check for
     * null first.
     */
    private BuddyPresence mPresence = new BuddyPresence(EPresenceStatus.Unknown, "");//initialize with empty presence to safe user from null
    private Bitmap mImage;
    private String mAddress = "";

    /**
     * Holds the circular crop of mImage. It is built on the first getCircleImage call and cleared
     * by setAvatar.
     */
    private Bitmap mCircleImage;

    public Buddy() {
        mDisplayName = "";
        mFirstName = "";
        mLastName = "";
    }

    public final void setImAddress(String imAddrr) {
        mAddress = imAddrr;
    }

    public final String getImAddress() {
        return mAddress;
    }

    public void setDisplayName(String name) {
        mDisplayName = name;
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    /**
     * These setters are package-private, so only code in this package, such as XmppBuddy's name
     * parsing, can set the split names.
     */
    final void setFirstName(String firstName) {
        mFirstName = (firstName != null ? firstName : "");
    }

    public String getFirstName() {
        return mFirstName;
    }

    final void setLastName(String lastName) {
        mLastName = (lastName != null ? lastName : "");
    }

    public String getLastName() {
        return mLastName;
    }

    public void setPresence(BuddyPresence presence) {
        mPresence = presence;
    }

    public final BuddyPresence getPresence() {
        return mPresence;
    }

    public Drawable getPresenceIcon(@NonNull Context context) {
        // Returns null when there is no presence or the presence has no status, so callers must
        // handle a missing icon.
        return getPresence() != null && getPresence().getStatus() != null ? getPresence().getStatus().getIcon(context) : null;
    }

    public Bitmap getAvatarIcon() {
        return mImage;
    }

    public String getNote(@NonNull Context context) {
        // With no presence the note is "", never null.
        return getPresence() != null ? getPresence().getPresenceNote(context) : "";
    }

    public boolean isOnline() {
        return getPresence() != null && getPresence().isStatusOnline();
    }

    /**
     * Get the index letter regarding to the contacts setting.
     * If no first / last name is set an empty whitespace is returned as index letter.
     * So the contact will in the chapter of "empty"
     *
     * @return the letter by which this contact should be mapped.
     */
    @Override
    public char getIndexLetter() {

        // The letter is the first character of the last name or the first name, depending on the
        // sort setting. An empty name gives ' ', which puts the contact in the blank section.
        final char indexChar;

        // The setting is stored as a raw int and converted on each call. Any value other than
        // LastName falls through to sorting by first name.
        if (ContactsSortBy.Companion.fromRawIntValue(Controllers.get().settings.getInt(ESetting.ContactSortOrder))
                == ContactsSortBy.LastName) {

            indexChar = !TextUtils.isEmpty(getLastName()) ? getLastName().charAt(0) : ' ';
        } else {
            indexChar = !TextUtils.isEmpty(getFirstName()) ? getFirstName().charAt(0) : ' ';
        }

        // Only letters are uppercased. A last name "smith" gives 'S', "1abc" gives '1', and an
        // empty name stays ' '.
        return Character.isLetter(indexChar) ? Character.toUpperCase(indexChar) : indexChar;
    }

    @Override
    @Nullable
    public Uri getAvatarUri() {
        return null;
    }

    @Nullable
    @Override
    public Bitmap getPreloadedBitmap(Context context) {
        return getAvatarIcon();
    }

    @NonNull
    @Override
    public String getUniqueIdentifier() {
        // The key is rebuilt from this buddy on every call, so it follows later changes to the
        // fields it is derived from.
        return BuddyKeyUtils.getNewBuddyKey(this);
    }

    public Bitmap getCircleImage() {
        // Without a plain avatar there is nothing to crop, and no cache entry is kept.
        if (mImage == null) {
            return null;
        }

        if (mCircleImage == null) {
            // The crop runs only once per avatar. Later calls return the cached bitmap.
            mCircleImage = BitmapUtils.INSTANCE.cropToCircle(mImage);
        }

        return mCircleImage;
    }

    public void setAvatar(Bitmap bitmap) {
        mImage = bitmap;
        // the cached circle image belongs to the previous avatar
        mCircleImage = null;
    }
}
