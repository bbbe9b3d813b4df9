// Stand-in for the outside SIP/XMPP SDK: an XMPP account's roster (contacts and presence subscriptions).
package com.counterpath.sdk;

import com.counterpath.sdk.pb.Xmpproster;
import com.counterpath.sdk.pb.Xmpproster.XmppRosterEvents;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Every change is stored on the server and reported as a roster update. A subscription request
 * goes to the contact's account on the in-process server; its answer comes back as a roster update.
 * A removed contact's own entry for the user loses its subscriptions too.
 */
public class XmppRoster {
    private static final int NONE = 0, PENDING = 1, YES = 2;
    /** Subscription value by [out][in] state. */
    private static final int[][] SUBSCRIPTION = {{0, 2, 6}, {1, 3, 7}, {4, 5, 8}};

    private final XmppApiRoster api;
    private final int handle;

    XmppRoster(XmppApiRoster api, int handle) {
        this.api = api;
        this.handle = handle;
    }

    public XmppApiRoster getApi() { return api; }

    public int handle() { return handle; }

    public void addRosterItem(String jid, String displayName, List<String> groups) {
        change(jid, displayName, -1, -1, true);
    }

    public void updateRosterItem(String jid, String displayName, List<String> groups) {
        change(jid, displayName, -1, -1, false);
    }

    public void removeRosterItem(String jid) {
        Map<String, Entry> stored = api.stored();
        XmppRosterEvents.XmppRosterUpdateEvent e = new XmppRosterEvents.XmppRosterUpdateEvent(false);
        synchronized (stored) {
            if (stored.remove(jid) != null) e.getRemovedList().add(new Xmpproster.RosterRemoval(jid));
        }
        report(e);
        XmppApiRoster.removed(api.getAccount().jid(), jid);
    }

    /** Adds the contact if needed and asks to see its presence (our side pending). */
    public void subscribePresence(String jid, String displayName, String message, List<String> groups) {
        Entry old = entry(jid);
        change(jid, displayName, old != null && old.out == YES ? YES : PENDING, -1, true);
        if (old == null || old.out != YES) XmppApiRoster.request(api.getAccount().jid(), jid);
    }

    public void unsubscribePresence(String jid) {
        change(jid, null, NONE, -1, false);
    }

    /** Stops the contact seeing our presence. */
    public void cancelAcceptedSubscription(String jid, String reason) {
        change(jid, null, -1, NONE, false);
    }

    /** Lets the requester see our presence; the contact is added with subscription "from" when missing. */
    public void acceptSubscriptionRequest(String jid) {
        Entry old = entry(jid);
        if (api.takeRequest(jid) || old != null && old.in == PENDING) {
            change(jid, null, -1, YES, true);
            api.answered(jid, true);
        }
    }

    public void rejectSubscriptionRequest(String jid) {
        Entry old = entry(jid);
        if (api.takeRequest(jid)) api.answered(jid, false);
        if (old != null && old.in == PENDING) change(jid, null, -1, NONE, false);
    }

    /** The contact answered our request: subscribed, or none when refused. */
    void answered(String contact, boolean accepted) {
        Entry old = entry(contact);
        if (old != null && old.out == PENDING) change(contact, null, accepted ? YES : NONE, -1, false);
    }

    /** The contact removed us: neither sees the other's presence any more. */
    void unsubscribed(String contact) {
        if (entry(contact) != null) change(contact, null, NONE, NONE, false);
    }

    private Entry entry(String jid) {
        Map<String, Entry> stored = api.stored();
        synchronized (stored) {
            return stored.get(jid);
        }
    }

    /** Sets name, out and in (null or -1: unchanged) of an item; a missing item is added only when add is set, else the update fails. */
    private void change(String jid, String displayName, int out, int in, boolean add) {
        Map<String, Entry> stored = api.stored();
        XmppRosterEvents.XmppRosterUpdateEvent e = new XmppRosterEvents.XmppRosterUpdateEvent(false);
        synchronized (stored) {
            Entry entry = stored.get(jid);
            if (entry == null && !add) {
                XmppRosterEvents.XmppRosterUpdateFailedEvent f = new XmppRosterEvents.XmppRosterUpdateFailedEvent(jid);
                Events.fire(api.handlers, h -> h.onXmppRosterUpdateFailedEvent(this, f));
                return;
            }
            boolean isNew = entry == null;
            if (isNew) stored.put(jid, entry = new Entry());
            if (displayName != null) entry.name = displayName;
            if (out >= 0) entry.out = out;
            if (in >= 0) entry.in = in;
            (isNew ? e.getAddedList() : e.getUpdatedList()).add(new Xmpproster.RosterChange(entry.item(jid)));
        }
        report(e);
    }

    void fullUpdate() {
        XmppRosterEvents.XmppRosterUpdateEvent e = new XmppRosterEvents.XmppRosterUpdateEvent(true);
        for (Xmpproster.RosterItem item : api.items()) e.getAddedList().add(new Xmpproster.RosterChange(item));
        report(e);
    }

    private void report(XmppRosterEvents.XmppRosterUpdateEvent e) {
        Events.fire(api.handlers, h -> h.onXmppRosterUpdateEvent(this, e));
    }

    /** A stored roster item. */
    static final class Entry {
        String name = "";
        int out = NONE, in = NONE;

        Xmpproster.RosterItem item(String jid) {
            return new Xmpproster.RosterItem(jid, name, SUBSCRIPTION[out][in], Collections.emptyList());
        }
    }
}
