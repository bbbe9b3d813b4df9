// Stand-in for the outside SIP/XMPP SDK: an XMPP account, connected to the in-process XMPP server.
package com.counterpath.sdk;

import com.counterpath.sdk.handler.XmppAccountHandler;
import com.counterpath.sdk.handler.XmppAccountJsonApiHandler;
import com.counterpath.sdk.pb.Xmpp;
import com.counterpath.sdk.pb.Xmpp.XmppAccountEvents;
import com.counterpath.sdk.pb.Xmpp.XmppAccountEvents.XmppAccountStatusChangedEvent;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * enable() reports Connecting, then Connected (after which the server pushes the roster, passes
 * presence between the user and its contacts and offers its multi-user chat service), or Failure
 * when the settings lack a user or a domain; disable() reports Disconnecting, then Disconnected
 * (its subscribers hear it unavailable).
 */
public class XmppAccount {
    static final Events.PerPhone<XmppAccountJsonApiHandler> JSON_HANDLERS = new Events.PerPhone<>();
    /** The server's private XML storage, one document per user ("user@domain"). */
    private static final Map<String, String> PRIVATE_STORAGE = new ConcurrentHashMap<>();

    final SipPhone phone;
    private final XmppAccountHandle handle;
    private final Xmpp.XmppAccountSettings settings;
    private final List<XmppAccountHandler> handlers = new CopyOnWriteArrayList<>();
    final XmppApiChat chatApi = new XmppApiChat(this);
    final XmppApiRoster rosterApi = new XmppApiRoster(this);
    final XmppApiVCard vCardApi = new XmppApiVCard(this);
    final XmppApiMultiUserChat mucApi = new XmppApiMultiUserChat(this);
    final XmppApiFileTransfer fileTransferApi = new XmppApiFileTransfer(this);
    volatile int status = Xmpp.AccountStatus_Disconnected;
    private boolean enabled;

    XmppAccount(SipPhone phone, Xmpp.XmppAccountSettings settings, int handle) {
        this.phone = phone;
        this.settings = settings;
        this.handle = new XmppAccountHandle(handle);
    }

    public static XmppAccount create(SipPhone phone, Xmpp.XmppAccountSettings settings) {
        return new XmppAccount(phone, settings, Events.nextHandle());
    }

    /** Releases the local object; the account itself is gone once disabled or destroyed. */
    public static void removeAccount(XmppAccount account) {}

    /** Handlers of the cloud XMPP agent's account states, on the agent's phone. */
    public static List<XmppAccountJsonApiHandler> getXmppAccountJsonApiHandlers(SipPhone phone) {
        return JSON_HANDLERS.of(phone);
    }

    public static void addXmppAccountJsonApiHandler(SipPhone phone, XmppAccountJsonApiHandler h) {
        JSON_HANDLERS.of(phone).add(h);
    }

    public XmppAccountHandle handle() { return handle; }

    public Xmpp.XmppAccountSettings getSettings() { return settings; }

    /** "user@domain". */
    String jid() {
        return (settings.getUsername() + "@" + settings.getDomain()).toLowerCase();
    }

    public void addHandler(XmppAccountHandler h) { handlers.add(h); }

    public void removeHandler(XmppAccountHandler h) { handlers.remove(h); }

    /** Network 2 is cellular; the server stand-in sees no networks, so restrictions change nothing. */
    public void setNetworkRestriction(int network, boolean restricted) {}

    public void ApplySettings() {}

    public synchronized void enable() {
        if (enabled) return;
        enabled = true;
        report(Xmpp.AccountStatus_Connecting, 0, "");
        if (SipAccount.isEmpty(settings.getUsername()) || SipAccount.isEmpty(settings.getDomain())) {
            report(Xmpp.AccountStatus_Failure, 1, "Missing user or domain");
            return;
        }
        report(Xmpp.AccountStatus_Connected, 0, "");
        rosterApi.connected();
        mucApi.connected();
    }

    public synchronized void disable() {
        if (!enabled) return;
        enabled = false;
        rosterApi.disconnected();
        report(Xmpp.AccountStatus_Disconnecting, 0, "");
        report(Xmpp.AccountStatus_Disconnected, 0, "");
    }

    /** Ends the account without further events. */
    public synchronized void destroy() {
        enabled = false;
        rosterApi.disconnected();
        status = Xmpp.AccountStatus_Disconnected;
    }

    /** Publishes the user's own presence to the contacts allowed to see it. */
    public void publishCannedPresence(int status, String note) {
        rosterApi.publish(new com.counterpath.sdk.pb.Xmpproster.XmppCannedPresence(status, note));
    }

    /** Replaces the user's private XML document on the server. */
    public void setPrivateStorageData(String xml) {
        PRIVATE_STORAGE.put(jid(), xml);
    }

    /** Asks the server for the user's private XML document ("" when none was stored); it arrives as onPrivateStorageData. */
    public void requestPrivateStorageData() {
        Events.post(() -> {
            XmppAccountEvents.XmppPrivateStorageDataEvent e = new XmppAccountEvents.XmppPrivateStorageDataEvent(PRIVATE_STORAGE.getOrDefault(jid(), ""));
            for (XmppAccountHandler h : handlers) h.onPrivateStorageData(this, e);
        });
    }

    private void report(int newStatus, int code, String text) {
        status = newStatus;
        XmppAccountStatusChangedEvent e = new XmppAccountStatusChangedEvent(handle.get(), newStatus, code, text);
        Events.fire(handlers, h -> h.onAccountStatusChangedEvent(this, e));
    }

    /** The account's handle, equal for equal values. */
    public static final class XmppAccountHandle {
        private final int value;

        XmppAccountHandle(int value) { this.value = value; }

        public int get() { return value; }

        @Override public boolean equals(Object o) { return o instanceof XmppAccountHandle && ((XmppAccountHandle) o).value == value; }

        @Override public int hashCode() { return value; }

        @Override public String toString() { return String.valueOf(value); }
    }
}
