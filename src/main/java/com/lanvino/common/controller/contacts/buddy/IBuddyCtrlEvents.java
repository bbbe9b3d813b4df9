/*
 * Declares the buddy controller's query and command surface. Callers can list all buddies or only
 * XMPP or SIP ones, look buddies up by contact id, display name or key, add, rename and remove
 * buddies, read self entries, handle subscription requests and subscribe to roster error and
 * user-added events.
 */
package com.lanvino.common.controller.contacts.buddy;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.util.ICallable;
import com.lanvino.common.util.IObservable;
import com.lanvino.common.util.Optional;

import io.reactivex.Observable;

import java.util.Collection;

public interface IBuddyCtrlEvents {
    Collection<Buddy> getAllBuddies();

    Iterable<XmppBuddy> getXmppBuddies();

    Iterable<SipBuddy> getSipBuddies();

    /**
     * Returns an Optional instead of null when no SIP buddy has that contact id.
     */
    @NonNull
    Optional<SipBuddy> getSipBuddyByContactId(String contactId);

    void removeBuddy(XmppBuddy xmppBuddy);

    void removeBuddy(Buddy buddy);

    Observable<String> getXmppRosterErrorEventObservable();

    /**
     * May return null when no XMPP buddy matches.
     */
    @Nullable
    XmppBuddy getXmppBuddyByDisplayName(String address);

    BuddyRequests getBuddyRequests();

    /**
     * The response must be one of the XMPP choices: accept, block or ignore.
     */
    boolean acknowledgeSubscriptionRequest(BuddyRequest item, IBuddyRequest.EXmppResponseType response);


    int getNumberOfContactsWithPresence();

    @NonNull
    Collection<XmppBuddy> getSelfInfos();

    Buddy getSelfInfo(Account mCurrentAccount);

    Buddy getBuddyByNewKey(String key);

    IObservable<ICallable> getUserAddedBuddyObservable();

    AddNewXmppBuddyResult addXmppBuddy(Account account, String imAddress, String displayName);

    void editBuddyName(XmppBuddy xmppBuddy, String displayName);
}
