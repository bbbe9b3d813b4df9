/*
 * Defines a SIP buddy identified by a chat participant key and optionally linked to a local
 * contact id. When no display name is set, it falls back to the IM address without its domain. Its
 * bundle carries the BUDDIES filter type, a SIP subtype and the contact id.
 */
package com.lanvino.common.controller.contacts.buddy;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.lanvino.common.controller.im.ImpsUtils;
import com.lanvino.common.controller.im.SipChatParticipantKey;
import com.lanvino.common.util.GlobalConstants;

public class SipBuddy extends Buddy {

    private final SipChatParticipantKey mKey;

    public SipBuddy(SipChatParticipantKey key) {
        mKey = key;
    }

    @NonNull
    @Override
    public String getDisplayName() {
        final String displayName = super.getDisplayName();
        // Only an empty stored name triggers the fallback. For example, an address "alice@host"
        // with no name shows as the address with its domain removed by ImpsUtils.
        return TextUtils.isEmpty(displayName) ? ImpsUtils.removeDomainFromAddress(super.getImAddress()) : displayName;
    }

    /**
     * Defaults to "", meaning there is no linked local contact. BuddyConversion relies on this to
     * choose between BUDDY and LOCAL_AND_BUDDY.
     */
    private @NonNull String mContactId = "";

    public void setContactId(@NonNull String id) {
        mContactId = id;
    }

    @NonNull
    public String getContactId() {
        return mContactId;
    }

    @Override
    public Bundle toBundle() {
        Bundle ret = new Bundle();
        ret.putSerializable("CONTACT_TYPE", GlobalConstants.EContactsFilterType.BUDDIES);
        ret.putString("CONTACT_SUB_TYPE", "SIP");

        // The contact id is written even when it is "", so readers always find the key.
        ret.putString("CONTACT_ID", mContactId);

        return ret;

    }

    @Override
    public boolean hasCommunityIcon() {
        return false;
    }

    public SipChatParticipantKey getKey() {
        return mKey;
    }

}
