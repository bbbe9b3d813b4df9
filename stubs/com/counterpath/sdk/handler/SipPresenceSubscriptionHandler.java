// Stand-in for the outside SIP/XMPP SDK: receives an account's presence subscription events on the SDK's event thread.
package com.counterpath.sdk.handler;

import com.counterpath.sdk.SipPresenceSubscription;
import com.counterpath.sdk.pb.Presence.PresenceEvents;

public interface SipPresenceSubscriptionHandler {
    void onNewPresenceSubscriptionEvent(SipPresenceSubscription s, PresenceEvents.NewPresenceSubscriptionEvent e);

    void onPresenceSubscriptionStateChangedEvent(SipPresenceSubscription s, PresenceEvents.PresenceSubscriptionStateChangedEvent e);

    void onIncomingPresenceStatusEvent(SipPresenceSubscription s, PresenceEvents.IncomingPresenceStatusEvent e);

    void onPresenceSubscriptionEndedEvent(SipPresenceSubscription s, PresenceEvents.PresenceSubscriptionEndedEvent e);

    void onPresenceReadyToSendEvent(SipPresenceSubscription s, PresenceEvents.PresenceReadyToSendEvent e);
}
