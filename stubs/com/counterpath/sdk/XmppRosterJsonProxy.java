// Stand-in for the outside SIP/XMPP SDK: the roster of an account held by the cloud XMPP agent.
package com.counterpath.sdk;

import com.counterpath.sdk.pb.Xmpproster.XmppRosterJsonEvents;

import java.util.ArrayList;
import java.util.List;

public class XmppRosterJsonProxy extends XmppRoster {
    XmppRosterJsonProxy(XmppApiRoster api, int handle) {
        super(api, handle);
    }

    /** Reports every roster of the agent behind the phone with this handle, with its items. */
    public static void requestAllRosterState(int phoneHandle) {
        SipPhone phone = SipPhone.byHandle(phoneHandle);
        List<XmppRosterJsonEvents.XmppRosterState> states = new ArrayList<>();
        for (XmppAccountJsonApiProxy a : XmppAccountJsonApiProxy.accountsOf(phone))
            for (XmppRoster r : a.rosterApi.rosters.values())
                states.add(new XmppRosterJsonEvents.XmppRosterState(a.handle().get(), r.handle(), a.rosterApi.items()));
        XmppRosterJsonEvents.XmppRosterStateEvent e = new XmppRosterJsonEvents.XmppRosterStateEvent(states);
        Events.fire(XmppApiRoster.JSON_HANDLERS.of(phone), h -> h.onRosterState(e));
    }
}
