// Stand-in for the outside SIP/XMPP SDK: an XMPP account's vCard object, for fetching vCards.
package com.counterpath.sdk;

import com.counterpath.sdk.pb.Xmppvcard;

/** No one publishes a vCard in-process, so every fetch reports an empty vCard for the jid. */
public class XmppVCard {
    private final XmppApiVCard api;
    private final int handle;

    XmppVCard(XmppApiVCard api, int handle) {
        this.api = api;
        this.handle = handle;
    }

    public XmppApiVCard getApi() { return api; }

    public int handle() { return handle; }

    public void fetchVCard(String jid) {
        Xmppvcard.XmppVCardEvents.VCardFetchedEvent e = new Xmppvcard.XmppVCardEvents.VCardFetchedEvent(jid, new Xmppvcard.XmppVCardDetail());
        Events.fire(api.handlers, h -> h.onVCardFetched(this, e));
    }
}
