// Stand-in for the outside SIP/XMPP SDK: receives the cloud XMPP agent's account states on the SDK's event thread.
package com.counterpath.sdk.handler;

import com.counterpath.sdk.pb.Xmpp.XmppAccountJsonApiEvents;

public abstract class XmppAccountJsonApiHandler {
    /** connectionHandle is the handle of the agent's phone. */
    public abstract void onAccountStateEvent(int connectionHandle, XmppAccountJsonApiEvents.XmppAccountStateEvent e);
}
