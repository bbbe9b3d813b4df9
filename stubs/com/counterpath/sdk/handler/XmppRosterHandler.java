// Stand-in for the outside SIP/XMPP SDK: receives an XMPP account's roster events on the SDK's event thread (each ignored unless overridden).
package com.counterpath.sdk.handler;

import com.counterpath.sdk.XmppRoster;
import com.counterpath.sdk.pb.Xmpproster.XmppRosterEvents;

public interface XmppRosterHandler {
    default void onXmppRosterUpdateEvent(XmppRoster roster, XmppRosterEvents.XmppRosterUpdateEvent e) {}

    default void onXmppRosterUpdateFailedEvent(XmppRoster roster, XmppRosterEvents.XmppRosterUpdateFailedEvent e) {}

    default void onXmppRosterErrorEvent(XmppRoster roster, XmppRosterEvents.XmppRosterErrorEvent e) {}

    default void onXmppRosterSubscriptionRequestEvent(XmppRoster roster, XmppRosterEvents.XmppRosterSubscriptionRequestEvent e) {}

    default void onXmppRosterUnsubscriptionRequestEvent(XmppRoster roster, XmppRosterEvents.XmppRosterUnsubscriptionRequestEvent e) {}

    default void onXmppRosterPresenceEvent(XmppRoster roster, XmppRosterEvents.XmppRosterPresenceEvent e) {}
}
