/*
 * Converts a buddy of either protocol into a local Contact by copying its key, names, photo and
 * presence. The contact type and id depend on the concrete subclass: only a SipBuddy carries a
 * contact id. Every other buddy gets an empty id.
 */
package com.lanvino.common.controller.contacts.buddy;

import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.lanvino.common.controller.contacts.local.Contact;

public class BuddyConversion {

    @NonNull
    public static Contact getContact(@NonNull final Buddy item) {
        // The type is derived from the same contact id that is passed in, so the two always agree.
        Contact newItem = new Contact(getType(item), getContactId(item));
        newItem.setBuddyKey(item.getUniqueIdentifier());
        newItem.setDisplayName(getDisplayName(item));
        newItem.setFirstName(item.getFirstName());
        newItem.setLastName(item.getLastName());
        newItem.setPhoto(getPhoto(item));
        newItem.setPresence(item.getPresence());
        return newItem;
    }

    @NonNull
    private static Contact.Type getType(@NonNull final Buddy item) {
        // A SipBuddy with contact id "42" becomes LOCAL_AND_BUDDY. An XmppBuddy, or a SipBuddy
        // whose id is "", becomes BUDDY.
        return getContactId(item).isEmpty() ? Contact.Type.BUDDY : Contact.Type.LOCAL_AND_BUDDY;
    }

    @NonNull
    private static String getContactId(@NonNull final Buddy item) {
        if (item instanceof SipBuddy) {
            return ((SipBuddy) item).getContactId();
        }
        return "";
    }

    @NonNull
    private static String getDisplayName(@NonNull final Buddy item) {
        // For an XmppBuddy whose vCard has a non-empty formatted name, that name is used trimmed.
        // For example, " Ann Lee " becomes "Ann Lee". Otherwise the buddy's own display name is
        // trimmed.
        return item instanceof XmppBuddy && ((XmppBuddy) item).getVCard() != null
                && !TextUtils.isEmpty(((XmppBuddy) item).getVCard().getFormattedName())
                ? ((XmppBuddy) item).getVCard().getFormattedName().trim() : item.getDisplayName().trim();
    }

    @Nullable
    public static Bitmap getPhoto(@NonNull final Buddy item) {
        return item.getAvatarIcon();
    }
}
