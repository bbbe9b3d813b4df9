// Stand-in for the outside SIP/XMPP SDK: an XMPP account held by the cloud XMPP agent (reached through the agent's phone).
package com.counterpath.sdk;

import com.counterpath.sdk.pb.Xmpp;
import com.counterpath.sdk.pb.Xmpp.XmppAccountJsonApiEvents;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The agent keeps its accounts, with their rosters and vCards, until they are destroyed. */
public class XmppAccountJsonApiProxy extends XmppAccount {
    private static final Map<Integer, XmppAccountJsonApiProxy> AGENT_ACCOUNTS = new ConcurrentHashMap<>();

    private XmppAccountJsonApiProxy(SipPhone phone, Xmpp.XmppAccountSettings settings, int handle) {
        super(phone, settings, handle);
    }

    /** A new account in the agent. */
    public static XmppAccountJsonApiProxy create(SipPhone phone, Xmpp.XmppAccountSettings settings) {
        return create(phone, settings, Events.nextHandle());
    }

    /** The agent's account with this handle (made with these settings if the agent has none). */
    public static XmppAccountJsonApiProxy create(SipPhone phone, Xmpp.XmppAccountSettings settings, int handle) {
        return AGENT_ACCOUNTS.computeIfAbsent(handle, h -> new XmppAccountJsonApiProxy(phone, settings, h));
    }

    static List<XmppAccountJsonApiProxy> accountsOf(SipPhone phone) {
        List<XmppAccountJsonApiProxy> list = new ArrayList<>();
        for (XmppAccountJsonApiProxy a : AGENT_ACCOUNTS.values()) if (a.phone == phone) list.add(a);
        return list;
    }

    /** Reports every account of the agent behind the phone with this handle, with its settings and status. */
    public static void requestStateAllAccounts(int phoneHandle) {
        SipPhone phone = SipPhone.byHandle(phoneHandle);
        List<XmppAccountJsonApiEvents.XmppAccountState> states = new ArrayList<>();
        for (XmppAccountJsonApiProxy a : accountsOf(phone))
            states.add(new XmppAccountJsonApiEvents.XmppAccountState(a.handle().get(), a.getSettings(), a.status));
        XmppAccountJsonApiEvents.XmppAccountStateEvent e = new XmppAccountJsonApiEvents.XmppAccountStateEvent(states);
        Events.fire(JSON_HANDLERS.of(phone), h -> h.onAccountStateEvent(phoneHandle, e));
    }

    @Override
    public synchronized void destroy() {
        super.destroy();
        AGENT_ACCOUNTS.remove(handle().get());
    }
}
