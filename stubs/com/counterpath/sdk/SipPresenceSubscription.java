// Stand-in for the outside SIP/XMPP SDK: one SIP presence subscription (made by this account).
package com.counterpath.sdk;

import com.counterpath.sdk.pb.Presence;
import com.counterpath.sdk.pb.Presence.PresenceEvents;

public class SipPresenceSubscription {
    private final SipPresenceApi api;
    private final int handle = Events.nextHandle();
    String target = "";
    /** For a watcher's subscription to this account: the watcher's own subscription. */
    SipPresenceSubscription watcher;

    SipPresenceSubscription(SipPresenceApi api) {
        this.api = api;
    }

    public int handle() { return handle; }

    public SipPresenceApi getApi() { return api; }

    public void applySubscriptionSettings(Presence.PresenceSubscriptionSettings settings) {}

    public void addParticipant(String uri) { target = SipPresenceApi.address(uri); }

    /** Takes effect on the app's main thread once the caller's work there is done, as the SDK's events come after the call. */
    public void start() { new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> SipPresenceApi.subscribe(this)); }

    public void end() { SipPresenceApi.unsubscribe(this); }

    /** Answers a watcher's subscription: it becomes active and gets the status and note. */
    public void accept(int status, String note) {
        if (watcher == null) return;
        watcher.stateChanged(com.counterpath.sdk.pb.Event.SubscriptionState_Active);
        watcher.deliver(status, note);
    }

    /** Refuses a watcher's subscription: it ends, with no retry. */
    public void reject(int sipCode) {
        if (watcher == null) return;
        SipPresenceSubscription w = watcher;
        watcher = null;
        w.stateChanged(com.counterpath.sdk.pb.Event.SubscriptionState_Terminated);
        PresenceEvents.PresenceSubscriptionEndedEvent e = new PresenceEvents.PresenceSubscriptionEndedEvent(com.counterpath.sdk.pb.Event.SubscriptionEndReason_Local, 0);
        Events.fire(w.api.subscriptionHandlers, h -> h.onPresenceSubscriptionEndedEvent(w, e));
    }

    /** Sends a new status and note to an accepted watcher. */
    public void notify(int status, String note) {
        if (watcher != null) watcher.deliver(status, note);
    }

    void stateChanged(int state) {
        PresenceEvents.PresenceSubscriptionStateChangedEvent e = new PresenceEvents.PresenceSubscriptionStateChangedEvent(state);
        Events.fire(api.subscriptionHandlers, h -> h.onPresenceSubscriptionStateChangedEvent(this, e));
    }

    void deliver(int status, String note) {
        PresenceEvents.IncomingPresenceStatusEvent e = new PresenceEvents.IncomingPresenceStatusEvent(status, note, "");
        Events.fire(api.subscriptionHandlers, h -> h.onIncomingPresenceStatusEvent(this, e));
    }
}
