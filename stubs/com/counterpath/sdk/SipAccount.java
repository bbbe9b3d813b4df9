// Stand-in for the outside SIP/XMPP SDK: a SIP account, registered with the in-process registrar.
package com.counterpath.sdk;

import com.counterpath.sdk.handler.SipAccountHandler;
import com.counterpath.sdk.pb.Account;
import com.counterpath.sdk.pb.Account.AccountEvents.AccountStatusChangedEvent;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * enable() reports Registering, then Registered, or Failure when the settings lack a user or a
 * domain; disable() reports Unregistering, then Unregistered.
 */
public class SipAccount {
    private final int handle = Events.nextHandle();
    private final List<SipAccountHandler> handlers = new CopyOnWriteArrayList<>();
    final SipConversationApi conversationApi = new SipConversationApi(this);
    final SipInstantMessageApi imApi = new SipInstantMessageApi(this);
    final SipPresenceApi presenceApi = new SipPresenceApi(this);
    private volatile Account.AccountSettings settings;
    private boolean enabled;
    /** The accounts the registrar took, newest last. */
    private static final List<SipAccount> REGISTERED = new CopyOnWriteArrayList<>();

    SipAccount(Account.AccountSettings settings) {
        this.settings = settings;
    }

    public int handle() { return handle; }

    public Account.AccountSettings getSettings() { return settings; }

    public void configureDefaultAccountSettings(Account.AccountSettings s) { settings = s; }

    // The registrar stand-in sees no networks, transports or SIP timers: these settings change nothing.
    /** Transport 1 is Wi-Fi, 2 cellular. */
    public void configureTransportAccountSettings(Account.AccountSettings s, int transport) {}

    public void addRestrictedNetwork(int transport) {}

    public void removeRestrictedNetwork(int transport) {}

    public void applySettings() {}

    public void setT1TimerValueMs(int ms) {}

    public void setT2TimerValueMs(int ms) {}

    public void setT4TimerValueMs(int ms) {}

    public void setTDTimerValueMs(int ms) {}

    public void setUseAlias(boolean use) {}

    public void addHandler(SipAccountHandler h) { handlers.add(h); }

    public void removeHandler(SipAccountHandler h) { handlers.remove(h); }

    public synchronized void enable() {
        if (enabled) return;
        enabled = true;
        report(Account.AccountStatus_Registering, 0, "");
        Account.AccountSettings s = settings;
        if (isEmpty(s.getUsername()) || isEmpty(s.getDomain()))
            report(Account.AccountStatus_Failure, 0, "Missing user or domain");
        else {
            REGISTERED.add(this);
            report(Account.AccountStatus_Registered, 200, "OK");
        }
    }

    /** The in-process account last registered at the address, or null. */
    static SipAccount registered(String address) {
        String to = SipPresenceApi.address(address);
        for (int i = REGISTERED.size() - 1; i >= 0; i--) {
            SipAccount a = REGISTERED.get(i);
            if (a.presenceApi.address().equals(to) && a.isRegistered()) return a;
        }
        return null;
    }

    /** Enabled with a user and a domain: the registrar took it. */
    synchronized boolean isRegistered() {
        Account.AccountSettings s = settings;
        return enabled && !isEmpty(s.getUsername()) && !isEmpty(s.getDomain());
    }

    public synchronized void disable() {
        if (!enabled) return;
        enabled = false;
        REGISTERED.remove(this);
        report(Account.AccountStatus_Unregistering, 0, "");
        report(Account.AccountStatus_Unregistered, 200, "OK");
    }

    /** Drops the account without unregistering it. */
    public synchronized void discard() {
        enabled = false;
        REGISTERED.remove(this);
        handlers.clear();
    }

    private void report(int status, int code, String text) {
        int transport = settings.getSipTransportType() == Account.SipTransportType_Auto ? Account.SipTransportType_UDP : settings.getSipTransportType();
        AccountStatusChangedEvent e = new AccountStatusChangedEvent(handle, status, 0, transport, code, text, 0);
        Events.fire(handlers, h -> h.onSipAccountStatusChangedEvent(this, e));
    }

    static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
