// Stand-in for the outside SIP/XMPP SDK: receives the cloud XMPP agent's vCard states on the SDK's event thread.
package com.counterpath.sdk.handler;

import com.counterpath.sdk.pb.Xmppvcard.XmppVCardJsonEvents;

public abstract class XmppVCardJsonHandler {
    public abstract void onVCardState(XmppVCardJsonEvents.XmppVCardStateEvent e);
}
