// Stand-in for the outside SIP/XMPP SDK: the vCard objects of accounts held by the cloud XMPP agent.
package com.counterpath.sdk;

import com.counterpath.sdk.pb.Xmppvcard.XmppVCardJsonEvents;

import java.util.ArrayList;
import java.util.List;

public class XmppVCardJsonProxy {
    private XmppVCardJsonProxy() {}

    /** Reports every vCard object of the agent behind the phone with this handle. */
    public static void requestAllVCardState(int phoneHandle) {
        SipPhone phone = SipPhone.byHandle(phoneHandle);
        List<XmppVCardJsonEvents.XmppVCardStateInfo> infos = new ArrayList<>();
        for (XmppAccountJsonApiProxy a : XmppAccountJsonApiProxy.accountsOf(phone))
            for (XmppVCard v : a.vCardApi.vCards.values())
                infos.add(new XmppVCardJsonEvents.XmppVCardStateInfo(a.handle().get(), v.handle()));
        XmppVCardJsonEvents.XmppVCardStateEvent e = new XmppVCardJsonEvents.XmppVCardStateEvent(infos);
        Events.fire(XmppApiVCard.JSON_HANDLERS.of(phone), h -> h.onVCardState(e));
    }
}
