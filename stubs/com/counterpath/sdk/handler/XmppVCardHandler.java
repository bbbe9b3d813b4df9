// Stand-in for the outside SIP/XMPP SDK: receives an XMPP account's vCard events on the SDK's event thread.
package com.counterpath.sdk.handler;

import com.counterpath.sdk.XmppVCard;
import com.counterpath.sdk.pb.Xmppvcard.XmppVCardEvents;

public interface XmppVCardHandler {
    void onVCardFetched(XmppVCard vCard, XmppVCardEvents.VCardFetchedEvent e);

    void onVCardOperationResult(XmppVCard vCard, XmppVCardEvents.VCardOperationResultEvent e);

    void onError(XmppVCard vCard, XmppVCardEvents.ErrorEvent e);
}
