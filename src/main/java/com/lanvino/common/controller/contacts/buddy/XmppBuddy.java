/*
 * Defines an XMPP roster buddy whose names come from three sources in turn: its own stored names,
 * its vCard, and finally its IM address without the domain. The first and last names are filled
 * lazily. mNamesCached is cleared whenever the display name, vCard or presence changes, and the
 * next first- or last-name read runs parseNames once. The buddy also tracks its roster
 * subscription state and asks the team graph whether to show a community icon.
 */
package com.lanvino.common.controller.contacts.buddy;

import android.os.Bundle;
import android.text.TextUtils;

import com.lanvino.common.controller.im.ImpsUtils;
import com.lanvino.common.controller.im.XmppChatParticipantKey;
import com.lanvino.common.controller.presence.BuddyPresence;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.util.GlobalConstants;
import com.lanvino.common.xmpp.XmppSubscriptionState;

public class XmppBuddy extends Buddy {

    /**
     * Starts as the empty vCard rather than null, but setVCard may store null, which is why the
     * name code checks for it.
     */
    private VCard mVCard = VCard.Companion.getEmpty();
    /**
     * When false, the next getFirstName or getLastName call re-parses the names.
     */
    private boolean mNamesCached;
    private XmppSubscriptionState mSubscriptionState;

    private final XmppChatParticipantKey mKey;

    public XmppBuddy(XmppChatParticipantKey key) {
        mKey = key;
    }

    @Override
    public String getDisplayName() {
        String displayName = super.getDisplayName();
        // The fallback order is the stored name, then the vCard formatted name, then the given and
        // family names joined by a space. Given "Ann" and family "Lee" this produces "Ann Lee",
        // and a family name alone stays "Lee".
        if (TextUtils.isEmpty(displayName)) {
            if (mVCard != null) {
                displayName = mVCard.getFormattedName();
                if (TextUtils.isEmpty(displayName)) {
                    if (!TextUtils.isEmpty(mVCard.getGivenName())) {
                        displayName = mVCard.getGivenName();
                    }
                    if (!TextUtils.isEmpty(mVCard.getFamilyName())) {
                        if (!TextUtils.isEmpty(displayName)) {
                            displayName += " ";
                        }
                        displayName = TextUtils.isEmpty(displayName) ? mVCard.getFamilyName() : displayName + mVCard.getFamilyName();
                    }
                }
            }
        }
        // If every source is empty, the IM address without its domain is shown.
        return TextUtils.isEmpty(displayName) ? ImpsUtils.removeDomainFromAddress(getImAddress()) : displayName;
    }

    @Override
    public void setDisplayName(String name) {
        super.setDisplayName(name);
        String firstName = null;
        String lastName = null;
        // A null or empty name leaves both split names null, and the setters turn them into "".
        if (!TextUtils.isEmpty(name)) {
            // first word is the first name, the rest the last name
            if (name.contains(" ")) {
                // Splits at the first space. For example, "Ann Marie Lee" gives the first name
                // "Ann" and the last name "Marie Lee", because the remainder is trimmed.
                firstName = name.substring(0, name.indexOf(" ")).trim();
                lastName = name.substring(name.indexOf(" ")).trim();
            } else {
                firstName = name;
            }
        }

        setFirstName(firstName);
        setLastName(lastName);
        // Clearing the flag makes the next name read run parseNames. That keeps non-blank names as
        // they are, and refills them from the vCard or address when all are empty.
        mNamesCached = false;
    }

    @Override
    public String getFirstName() {
        // The name is parsed only on the first read after a change.
        if (!mNamesCached)
            parseNames();
        return super.getFirstName();
    }

    @Override
    public String getLastName() {
        if (!mNamesCached)
            parseNames();
        return super.getLastName();
    }

    public void setVCard(VCard vCard) {
        mVCard = vCard;
        mNamesCached = false;
    }

    public VCard getVCard() {
        return mVCard;
    }

    @Override
    public void setPresence(BuddyPresence presence) {
        super.setPresence(presence);
        mNamesCached = false;
    }

    private void parseNames() {
        // The flag is set first, so the getFirstName and getLastName calls made while parsing do
        // not recurse into this method.
        mNamesCached = true;
        String firstName = super.getFirstName();
        String lastName = super.getLastName();
        // This is the raw stored display name, not the derived one from getDisplayName, so vCard
        // fallbacks are decided below instead.
        String displayName = super.getDisplayName();

        if (firstName != null && !firstName.trim().equals("")) {
            firstName = firstName.trim();
        }
        if (lastName != null && !lastName.trim().equals("")) {
            lastName = lastName.trim();
        }
        if (displayName != null && !displayName.trim().equals("")) {
            displayName = displayName.trim();
        }

        // When all three stored names are empty, the vCard given and family names are used. If
        // those are empty too, or there is no vCard, the first name becomes the IM address without
        // its domain.
        if (TextUtils.isEmpty(firstName) && TextUtils.isEmpty(lastName) && TextUtils.isEmpty(displayName)) {
            if (mVCard != null) {
                firstName = mVCard.getGivenName();
                lastName = mVCard.getFamilyName();

                if (firstName != null && !firstName.trim().equals("")) {
                    firstName = firstName.trim();
                }
                if (lastName != null && !lastName.trim().equals("")) {
                    lastName = lastName.trim();
                }

                if (TextUtils.isEmpty(firstName) && TextUtils.isEmpty(lastName)) {
                    firstName = ImpsUtils.removeDomainFromAddress(getImAddress());
                }
                String temp = firstName;
                // The nulls that a vCard may return are turned into "" before being stored.
                firstName = temp != null ? temp : "";
                temp = lastName;
                lastName = temp != null ? temp : "";
            } else {
                String temp = firstName = ImpsUtils.removeDomainFromAddress(getImAddress());
                firstName = temp != null ? temp : "";
            }

            setFirstName(firstName);
            setLastName(lastName);
        } else {
            // If no split names exist but a display name does, it is split at the first space, as
            // setDisplayName does.
            if (TextUtils.isEmpty(firstName) && TextUtils.isEmpty(lastName) && !TextUtils.isEmpty(displayName)) {
                // first word is the first name, the rest the last name
                if (displayName.contains(" ")) {
                    firstName = displayName.substring(0, displayName.indexOf(" ")).trim();
                    lastName = displayName.substring(displayName.indexOf(" ")).trim();
                } else {
                    firstName = displayName;
                }
            }
            String temp = firstName;
            firstName = temp != null ? temp : "";

            temp = lastName;
            lastName = temp != null ? temp : "";

            setFirstName(firstName);
            setLastName(lastName);
        }
    }

    @Override
    public Bundle toBundle() {
        Bundle ret = new Bundle();
        ret.putSerializable("CONTACT_TYPE", GlobalConstants.EContactsFilterType.BUDDIES);
        ret.putString("CONTACT_SUB_TYPE", "XMPP");

        // The buddy is identified by its unique key instead of a contact id.
        ret.putString("KEY_BUDDY_ID", getUniqueIdentifier());

        return ret;

    }

    public XmppChatParticipantKey getKey() {
        return mKey;
    }

    public boolean userIsSubscribedToThisBuddy() {
        // Only the outgoing states InOut, Out and Out_InPending count as subscribed. A null state
        // returns false.
        return mSubscriptionState == XmppSubscriptionState.InOut ||
                mSubscriptionState == XmppSubscriptionState.Out ||
                mSubscriptionState == XmppSubscriptionState.Out_InPending;
    }

    public void setSubscription(XmppSubscriptionState sstate) {
        mSubscriptionState = sstate;

    }

    public XmppSubscriptionState getSubscription() {
        return mSubscriptionState;
    }


    @Override
    public boolean hasCommunityIcon() {
        // The answer is looked up on each call and is not cached.
        return BriaGraph.INSTANCE.getTeams().isBuddyFromTeam(this);
    }
}
