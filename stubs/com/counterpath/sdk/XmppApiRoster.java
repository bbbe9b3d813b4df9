// Stand-in for the outside SIP/XMPP SDK: the roster module of an XMPP account, with the server's stored rosters behind it.
package com.counterpath.sdk;

import com.counterpath.sdk.handler.XmppRosterHandler;
import com.counterpath.sdk.handler.XmppRosterJsonHandler;
import com.counterpath.sdk.pb.Xmpp;
import com.counterpath.sdk.pb.Xmpproster;
import com.counterpath.sdk.pb.Xmpproster.XmppRosterEvents;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/** The server keeps each user's roster (by user@domain), so it outlives the account objects. */
public class XmppApiRoster {
    static final Events.PerPhone<XmppRosterJsonHandler> JSON_HANDLERS = new Events.PerPhone<>();
    private static final Map<String, Map<String, XmppRoster.Entry>> SERVER = new ConcurrentHashMap<>();
    /** Connected roster modules by user, and the subscription requests each user has not answered yet (by requester). */
    private static final Map<String, XmppApiRoster> ONLINE = new ConcurrentHashMap<>();
    private static final Map<String, Set<String>> REQUESTS = new ConcurrentHashMap<>();
    /** The presence the server gives a connected user who published none (canned status 0, available), and an offline one (6). */
    private static final Xmpproster.XmppCannedPresence AVAILABLE = new Xmpproster.XmppCannedPresence(0, ""), OFFLINE = new Xmpproster.XmppCannedPresence(6, "");

    private final XmppAccount account;
    final List<XmppRosterHandler> handlers = new CopyOnWriteArrayList<>();
    final Map<Integer, XmppRoster> rosters = new ConcurrentHashMap<>();

    XmppApiRoster(XmppAccount account) {
        this.account = account;
    }

    public static XmppApiRoster get(XmppAccount account) { return account.rosterApi; }

    public XmppAccount getAccount() { return account; }

    public List<XmppRosterHandler> getHandlers() { return handlers; }

    public void addHandler(XmppRosterHandler h) { handlers.add(h); }

    public void removeHandler(XmppRosterHandler h) { handlers.remove(h); }

    /** Handlers of the cloud XMPP agent's roster states, on the agent's phone. */
    public static List<XmppRosterJsonHandler> getJsonHandlers(SipPhone phone) { return JSON_HANDLERS.of(phone); }

    public static void addHandler(SipPhone phone, XmppRosterJsonHandler h) { JSON_HANDLERS.of(phone).add(h); }

    /** Removes a roster state handler from every phone. */
    public static void removeHandler(XmppRosterJsonHandler h) { JSON_HANDLERS.removeEverywhere(h); }

    /** A roster object for the account; once connected it gets the server's roster as a full update. */
    public XmppRoster createRoster() {
        return getRoster(Events.nextHandle());
    }

    /** The account's roster object with this handle; a new one on a connected account gets the roster as a full update. */
    public synchronized XmppRoster getRoster(int handle) {
        XmppRoster roster = rosters.get(handle);
        if (roster == null) {
            rosters.put(handle, roster = account instanceof XmppAccountJsonApiProxy ? new XmppRosterJsonProxy(this, handle) : new XmppRoster(this, handle));
            if (account.status == Xmpp.AccountStatus_Connected) {
                roster.fullUpdate();
                contactsPresence();
            }
        }
        return roster;
    }

    /** The roster goes out, the user's presence to its subscribers and the subscribed contacts' presence to it. */
    void connected() {
        for (XmppRoster r : rosters.values()) r.fullUpdate();
        ONLINE.put(account.jid(), this);
        publish(presence != null ? presence : AVAILABLE);
        contactsPresence();
        for (String from : requests()) requested(from);
    }

    /** The user's own presence as last published in this session, null before. */
    volatile Xmpproster.XmppCannedPresence presence;

    private Set<String> requests() {
        return REQUESTS.computeIfAbsent(account.jid(), j -> ConcurrentHashMap.newKeySet());
    }

    /** The server passes a subscription request on to the contact, at once if connected, else when it connects. */
    static void request(String from, String to) {
        REQUESTS.computeIfAbsent(to, j -> ConcurrentHashMap.newKeySet()).add(from);
        XmppApiRoster target = ONLINE.get(to);
        if (target != null) target.requested(from);
    }

    /** The subscribers hear the user unavailable; the next session starts without a presence. */
    void disconnected() {
        if (ONLINE.remove(account.jid(), this)) publish(OFFLINE);
        presence = null;
    }

    /** A user's presence as the server knows it: as published while connected (available if none), else offline. */
    private static Xmpproster.XmppCannedPresence current(String jid) {
        XmppApiRoster online = ONLINE.get(jid);
        return online == null ? OFFLINE : online.presence != null ? online.presence : AVAILABLE;
    }

    /** Each contact the user is subscribed to (subscription to or both) reports its current presence. */
    private void contactsPresence() {
        for (Xmpproster.RosterItem item : items()) {
            if (item.getSubscription() == 4 || item.getSubscription() == 5 || item.getSubscription() == 8)
                presenceOf(item.getAddress(), current(item.getAddress()));
        }
    }

    /** The user removed the contact: the contact's entry for the user loses both subscriptions, told to its roster if connected. */
    static void removed(String user, String contact) {
        XmppApiRoster target = ONLINE.get(contact);
        XmppRoster roster = target == null ? null : target.firstRoster();
        if (roster != null) {
            roster.unsubscribed(user);
            return;
        }
        Map<String, XmppRoster.Entry> stored = SERVER.get(contact);
        if (stored != null) synchronized (stored) {
            XmppRoster.Entry entry = stored.get(user);
            if (entry != null) entry.out = entry.in = 0;
        }
    }

    private void requested(String from) {
        XmppRosterEvents.XmppRosterSubscriptionRequestEvent e = new XmppRosterEvents.XmppRosterSubscriptionRequestEvent(from);
        for (XmppRoster r : rosters.values()) {
            Events.fire(handlers, h -> h.onXmppRosterSubscriptionRequestEvent(r, e));
            return;
        }
    }

    /** Takes the contact's pending request to this user; false when there is none. */
    boolean takeRequest(String from) {
        return requests().remove(from);
    }

    /**
     * The answer reaches the requester: its side becomes subscribed (or none when refused), and once
     * subscribed it gets the contact's current presence.
     */
    void answered(String requester, boolean accepted) {
        XmppApiRoster target = ONLINE.get(requester);
        XmppRoster roster = target == null ? null : target.firstRoster();
        if (roster == null) return;
        roster.answered(account.jid(), accepted);
        if (accepted) target.presenceOf(account.jid(), current(account.jid()));
    }

    /** Publishes the user's presence to each contact that may see it (subscription from) and is connected. */
    void publish(Xmpproster.XmppCannedPresence canned) {
        presence = canned;
        for (Xmpproster.RosterItem item : items()) {
            XmppApiRoster watcher = ONLINE.get(item.getAddress());
            if (watcher != null && (item.getSubscription() == 6 || item.getSubscription() == 7 || item.getSubscription() == 8))
                watcher.presenceOf(account.jid(), canned);
        }
    }

    /** The user's first roster, null before one is made. */
    private XmppRoster firstRoster() {
        return rosters.values().stream().findFirst().orElse(null);
    }

    /** A contact's composite presence, reported on this user's first roster. */
    private void presenceOf(String contact, Xmpproster.XmppCannedPresence canned) {
        XmppRoster roster = firstRoster();
        if (roster == null) return;
        Xmpproster.RosterItem item = items().stream().filter(i -> i.getAddress().equals(contact)).findFirst()
                .orElse(new Xmpproster.RosterItem(contact, "", 0, java.util.Collections.emptyList()));
        XmppRosterEvents.XmppRosterPresenceEvent e = new XmppRosterEvents.XmppRosterPresenceEvent(item, canned, "mobile");
        Events.fire(handlers, h -> h.onXmppRosterPresenceEvent(roster, e));
    }

    /** The account's stored roster; callers lock it while they use it. */
    Map<String, XmppRoster.Entry> stored() {
        return SERVER.computeIfAbsent(account.jid(), j -> new LinkedHashMap<>());
    }

    List<Xmpproster.RosterItem> items() {
        Map<String, XmppRoster.Entry> stored = stored();
        List<Xmpproster.RosterItem> items = new ArrayList<>();
        synchronized (stored) {
            for (Map.Entry<String, XmppRoster.Entry> e : stored.entrySet()) items.add(e.getValue().item(e.getKey()));
        }
        return items;
    }
}
