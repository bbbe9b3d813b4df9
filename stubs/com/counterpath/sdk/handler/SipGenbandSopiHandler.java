// Stand-in for the outside SIP/XMPP SDK: receives the SOPI address book server's events on the SDK's event thread.
package com.counterpath.sdk.handler;

import com.counterpath.sdk.SipGenbandSopiApi;
import com.counterpath.sdk.pb.Genbandsopi.GenbandSopiEvents;

public interface SipGenbandSopiHandler {
    int onPersonalAddressBookUpdated(SipGenbandSopiApi api, GenbandSopiEvents.PersonalAddressBookUpdated e);

    int onPersonalAddressBookGroupsUpdated(SipGenbandSopiApi api, GenbandSopiEvents.PersonalAddressBookGroupsUpdated e);

    int onGlobalAddressBookSearchResult(SipGenbandSopiApi api, GenbandSopiEvents.GlobalAddressBookSearchResult e);

    int onGetAuthorizedUsers(SipGenbandSopiApi api, GenbandSopiEvents.GetAuthorizedUsers e);

    int onGetBannedUsers(SipGenbandSopiApi api, GenbandSopiEvents.GetBannedUsers e);

    int onGetPoliteBlockedUsers(SipGenbandSopiApi api, GenbandSopiEvents.GetPoliteBlockedUsers e);

    int onError(SipGenbandSopiApi api, GenbandSopiEvents.onErrorEvent e);
}
