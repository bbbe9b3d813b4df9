// Stand-in for the outside SIP/XMPP SDK: receives the cloud XMPP agent's roster states on the SDK's event thread.
package com.counterpath.sdk.handler;

import com.counterpath.sdk.pb.Xmpproster.XmppRosterJsonEvents;

public abstract class XmppRosterJsonHandler {
    public abstract void onRosterState(XmppRosterJsonEvents.XmppRosterStateEvent e);

    public abstract void onRosterItems(XmppRosterJsonEvents.XmppRosterItemsEvent e);

    public static class XmppRosterJsonHandlerAdapter extends XmppRosterJsonHandler {
        @Override public void onRosterState(XmppRosterJsonEvents.XmppRosterStateEvent e) {}
        @Override public void onRosterItems(XmppRosterJsonEvents.XmppRosterItemsEvent e) {}
    }
}
