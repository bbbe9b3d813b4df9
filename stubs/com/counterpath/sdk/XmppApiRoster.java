// Stand-in for the outside SIP/XMPP SDK: the roster module of an XMPP account, with the server's stored rosters behind it.
package com.counterpath.sdk;

import com.counterpath.sdk.handler.XmppRosterHandler;
import com.counterpath.sdk.handler.XmppRosterJsonHandler;
import com.counterpath.sdk.pb.Xmpp;
import com.counterpath.sdk.pb.Xmpproster;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/** The server keeps each user's roster (by user@domain), so it outlives the account objects. */
public class XmppApiRoster {
    static final Events.PerPhone<XmppRosterJsonHandler> JSON_HANDLERS = new Events.PerPhone<>();
    private static final Map<String, Map<String, XmppRoster.Entry>> SERVER = new ConcurrentHashMap<>();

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
            if (account.status == Xmpp.AccountStatus_Connected) roster.fullUpdate();
        }
        return roster;
    }

    void connected() {
        for (XmppRoster r : rosters.values()) r.fullUpdate();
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
