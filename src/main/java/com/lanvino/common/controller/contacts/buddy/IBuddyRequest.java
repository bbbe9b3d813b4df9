/*
 * Defines the common contract of a buddy request and the enums for its protocol type and for the
 * responses each protocol allows. XMPP requests can be accepted, blocked or ignored, and Genband
 * requests have their own four choices.
 */
package com.lanvino.common.controller.contacts.buddy;

import com.lanvino.common.customelements.internal.views.indexer.IndexedItem;

public interface IBuddyRequest extends IndexedItem {

    enum EBuddyRequestType {
        Xmpp,
        Genband
    }

    enum EXmppResponseType {
        Accept,
        Block,
        Ignore
    }

    enum EGenbandResponseType {
        Approve,
        ApproveAndAdd,
        Decline,
        ShowOffline
    }

    String getUri();

    void setUri(String uri);

    String getDisplayName();

    void setDisplayName(final String displayName);

    EBuddyRequestType getType();

    void setType(final EBuddyRequestType requestType);

    boolean isNewRequest();

    void setIsNewRequest(final boolean isNew);

    String getAccountNickname();

    void setAccountNickname(final String accountNickname);

}
