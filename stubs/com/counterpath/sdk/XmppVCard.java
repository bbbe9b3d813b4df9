// Stand-in for the outside SIP/XMPP SDK: an XMPP account's vCard object, for fetching vCards.
package com.counterpath.sdk;

import com.counterpath.sdk.pb.Xmppvcard;

/** A fetch reports the vCard the user stored on the in-process server, or an empty one. */
public class XmppVCard {
    private static final java.util.Map<String, Xmppvcard.XmppVCardDetail> SERVER = new java.util.concurrent.ConcurrentHashMap<>();

    private final XmppApiVCard api;
    private final int handle;

    XmppVCard(XmppApiVCard api, int handle) {
        this.api = api;
        this.handle = handle;
    }

    public XmppApiVCard getApi() { return api; }

    public int handle() { return handle; }

    public void fetchVCard(String jid) {
        Xmppvcard.XmppVCardEvents.VCardFetchedEvent e = new Xmppvcard.XmppVCardEvents.VCardFetchedEvent(jid,
                SERVER.getOrDefault(jid.toLowerCase(), new Xmppvcard.XmppVCardDetail()));
        Events.fire(api.handlers, h -> h.onVCardFetched(this, e));
    }

    /** Stores the account user's own vCard on the server. */
    public void storeVCard(Xmppvcard.XmppVCardDetail detail) {
        SERVER.put(api.getAccount().jid(), detail);
    }
}
