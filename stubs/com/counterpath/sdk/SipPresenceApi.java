// Stand-in for the outside SIP/XMPP SDK: SIP presence of one account, with the presence server behind it.
package com.counterpath.sdk;

import com.counterpath.sdk.handler.SipPresencePublicationHandler;
import com.counterpath.sdk.handler.SipPresenceSubscriptionHandler;
import com.counterpath.sdk.pb.Event;
import com.counterpath.sdk.pb.Presence.PresenceEvents;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The presence server keeps what each address last published. A subscription to an address with a
 * publication becomes active and gets it (and every later one), unless the address's account handles
 * subscriptions: that account is asked and its answer decides. Any other stays pending authorization.
 */
public class SipPresenceApi {
    /** Published status and note, by address user@domain. */
    private static final Map<String, Object[]> PUBLISHED = new ConcurrentHashMap<>();
    private static final List<SipPresenceSubscription> ACTIVE = new CopyOnWriteArrayList<>();
    /** Every account's presence module: one that handles subscriptions gets asked by its watchers. */
    private static final List<SipPresenceApi> ALL = new CopyOnWriteArrayList<>();

    private final SipAccount account;
    final List<SipPresencePublicationHandler> publicationHandlers = new CopyOnWriteArrayList<>();
    final List<SipPresenceSubscriptionHandler> subscriptionHandlers = new CopyOnWriteArrayList<>();

    SipPresenceApi(SipAccount account) {
        this.account = account;
        ALL.add(this);
    }

    public static SipPresenceApi get(SipAccount account) {
        return account.presenceApi;
    }

    public SipAccount getAccount() { return account; }

    public SipPresenceSubscription createSubscription() { return new SipPresenceSubscription(this); }

    /** A publication of this account's presence, refreshed every refreshSeconds. */
    public SipPresencePublication createPublication(int refreshSeconds) { return new SipPresencePublication(this); }

    public void addPublicationHandler(SipPresencePublicationHandler h) { publicationHandlers.add(h); }

    public void removePublicationHandler(SipPresencePublicationHandler h) { publicationHandlers.remove(h); }

    public void addSubscriptionHandler(SipPresenceSubscriptionHandler h) { subscriptionHandlers.add(h); }

    public void removeSubscriptionHandler(SipPresenceSubscriptionHandler h) { subscriptionHandlers.remove(h); }

    String address() {
        return address(account.getSettings().getUsername() + "@" + account.getSettings().getDomain());
    }

    /** "sip:Ann@Example.com;transport=tcp" (or within angle brackets) -> "ann@example.com". */
    static String address(String uri) {
        String a = uri.replaceAll("[<>]", "").replaceFirst("^sips?:", "");
        int p = a.indexOf(';');
        return (p < 0 ? a : a.substring(0, p)).toLowerCase();
    }

    static void publish(String address, int status, String note) {
        PUBLISHED.put(address, new Object[]{status, note});
        for (SipPresenceSubscription s : ACTIVE)
            if (s.target.equals(address)) s.deliver(status, note);
    }

    static void unpublish(String address) {
        PUBLISHED.remove(address);
    }

    static void subscribe(SipPresenceSubscription s) {
        for (SipPresenceApi watched : ALL)
            if (watched != s.getApi() && !watched.subscriptionHandlers.isEmpty() && watched.address().equals(s.target)) {
                watched.watchedBy(s);
                return;
            }
        Object[] p = PUBLISHED.get(s.target);
        if (p == null) {
            s.stateChanged(Event.SubscriptionState_Pending);
            return;
        }
        ACTIVE.add(s);
        s.stateChanged(Event.SubscriptionState_Active);
        s.deliver((Integer) p[0], (String) p[1]);
    }

    /** The watched account is asked (a new incoming subscription); its accept or reject answers the watcher. */
    private void watchedBy(SipPresenceSubscription watcher) {
        watcher.stateChanged(Event.SubscriptionState_Pending);
        SipPresenceSubscription in = new SipPresenceSubscription(this);
        in.target = watcher.getApi().address();
        in.watcher = watcher;
        PresenceEvents.NewPresenceSubscriptionEvent e = new PresenceEvents.NewPresenceSubscriptionEvent(Event.SubscriptionType_Incoming, "sip:" + in.target);
        Events.fire(subscriptionHandlers, h -> h.onNewPresenceSubscriptionEvent(in, e));
    }

    static void unsubscribe(SipPresenceSubscription s) {
        ACTIVE.remove(s);
        PresenceEvents.PresenceSubscriptionEndedEvent e = new PresenceEvents.PresenceSubscriptionEndedEvent(Event.SubscriptionEndReason_Local, 0);
        Events.fire(s.getApi().subscriptionHandlers, h -> h.onPresenceSubscriptionEndedEvent(s, e));
    }
}
