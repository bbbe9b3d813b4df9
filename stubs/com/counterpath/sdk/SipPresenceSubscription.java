// Stand-in for the outside SIP/XMPP SDK: one SIP presence subscription (made by this account).
package com.counterpath.sdk;

import com.counterpath.sdk.pb.Presence;
import com.counterpath.sdk.pb.Presence.PresenceEvents;

public class SipPresenceSubscription {
    private final SipPresenceApi api;
    private final int handle = Events.nextHandle();
    String target = "";

    SipPresenceSubscription(SipPresenceApi api) {
        this.api = api;
    }

    public int handle() { return handle; }

    public SipPresenceApi getApi() { return api; }

    public void applySubscriptionSettings(Presence.PresenceSubscriptionSettings settings) {}

    public void addParticipant(String uri) { target = SipPresenceApi.address(uri); }

    public void start() { SipPresenceApi.subscribe(this); }

    public void end() { SipPresenceApi.unsubscribe(this); }

    // Answers to a watcher's subscription; in-process nobody watches this account, so there is none to answer.
    public void accept(int status, String note) {}

    public void reject(int sipCode) {}

    public void notify(int status, String note) {}

    void stateChanged(int state) {
        PresenceEvents.PresenceSubscriptionStateChangedEvent e = new PresenceEvents.PresenceSubscriptionStateChangedEvent(state);
        Events.fire(api.subscriptionHandlers, h -> h.onPresenceSubscriptionStateChangedEvent(this, e));
    }

    void deliver(int status, String note) {
        PresenceEvents.IncomingPresenceStatusEvent e = new PresenceEvents.IncomingPresenceStatusEvent(status, note, "");
        Events.fire(api.subscriptionHandlers, h -> h.onIncomingPresenceStatusEvent(this, e));
    }
}
