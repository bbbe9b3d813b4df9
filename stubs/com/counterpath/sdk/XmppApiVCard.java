// Stand-in for the outside SIP/XMPP SDK: the vCard module of an XMPP account.
package com.counterpath.sdk;

import com.counterpath.sdk.handler.XmppVCardHandler;
import com.counterpath.sdk.handler.XmppVCardJsonHandler;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class XmppApiVCard {
    static final Events.PerPhone<XmppVCardJsonHandler> JSON_HANDLERS = new Events.PerPhone<>();

    private final XmppAccount account;
    final List<XmppVCardHandler> handlers = new CopyOnWriteArrayList<>();
    final Map<Integer, XmppVCard> vCards = new ConcurrentHashMap<>();

    XmppApiVCard(XmppAccount account) {
        this.account = account;
    }

    public static XmppApiVCard get(XmppAccount account) { return account.vCardApi; }

    public XmppAccount getAccount() { return account; }

    public List<XmppVCardHandler> getHandlers() { return handlers; }

    public void addHandler(XmppVCardHandler h) { handlers.add(h); }

    public void removeHandler(XmppVCardHandler h) { handlers.remove(h); }

    /** Handlers of the cloud XMPP agent's vCard states, on the agent's phone. */
    public static List<XmppVCardJsonHandler> getJsonHandlers(SipPhone phone) { return JSON_HANDLERS.of(phone); }

    public static void addJsonHandler(SipPhone phone, XmppVCardJsonHandler h) { JSON_HANDLERS.of(phone).add(h); }

    public XmppVCard newVCard() { return getVCard(Events.nextHandle()); }

    /** The account's vCard object with this handle. */
    public XmppVCard getVCard(int handle) {
        return vCards.computeIfAbsent(handle, h -> new XmppVCard(this, h));
    }
}
