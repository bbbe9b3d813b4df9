// Stand-in for the outside SIP/XMPP SDK: SIP instant messages (SIP MESSAGE) of one account.
package com.counterpath.sdk;

import com.counterpath.sdk.handler.SipInstantMessageHandler;
import com.counterpath.sdk.pb.Im.ImEvents;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A message sent reaches the in-process account registered at its address (that account's incoming
 * message event): 200 OK, or 415 when that account takes no such content. One to an address with no
 * account here is kept for the far end (getKeptMessages): 202 Accepted. The sender hears the answer
 * after its current work.
 */
public class SipInstantMessageApi {
    private final SipAccount account;
    private final List<SipInstantMessageHandler> handlers = new CopyOnWriteArrayList<>();
    private final java.util.Set<String> accepted = java.util.concurrent.ConcurrentHashMap.newKeySet();
    /** The network's side: the texts sent to addresses ("user@domain") with no account here, in order. */
    private static final java.util.Map<String, List<String>> KEPT = new java.util.concurrent.ConcurrentHashMap<>();

    SipInstantMessageApi(SipAccount account) {
        this.account = account;
    }

    /** The account's module, or null without an account. */
    public static SipInstantMessageApi get(SipAccount account) {
        return account == null ? null : account.imApi;
    }

    public SipAccount getAccount() { return account; }

    public void addHandler(SipInstantMessageHandler h) { handlers.add(h); }

    public void removeHandler(SipInstantMessageHandler h) { handlers.remove(h); }

    /** Mime types taken in incoming messages (1 text/plain, 2 text/html); others are refused. */
    public void acceptMimeType(int mimeType) {
        if (mimeType == 1 || mimeType == 2) acceptMimeType(mimeType == 1 ? "text/plain" : "text/html");
    }

    public void acceptMimeType(String mimeType) { accepted.add(mimeType); }

    /** Sends content (mime type 1 text/plain, 2 text/html) as an "IM" or "SMS"; the returned message identifies the events. */
    public SipInstantMessage sendMessage(String to, String content, int mimeType, String messageType) {
        SipInstantMessage message = new SipInstantMessage(this);
        SipAccount peer = SipAccount.registered(to);
        if (peer == null) {
            KEPT.computeIfAbsent(SipPresenceApi.address(to), k -> new CopyOnWriteArrayList<>()).add(content);
            ImEvents.OutgoingInstantMessageSuccessEvent e = new ImEvents.OutgoingInstantMessageSuccessEvent(202, "Accepted");
            Events.fireAfterCaller(handlers, h -> h.onOutgoingInstantMessageSuccessEvent(message, e));
        } else if (peer.imApi.receiveMessage("sip:" + account.presenceApi.address(), "", messageType, mimeType == 2 ? "text/html" : "text/plain", content)) {
            ImEvents.OutgoingInstantMessageSuccessEvent e = new ImEvents.OutgoingInstantMessageSuccessEvent(200, "OK");
            Events.fireAfterCaller(handlers, h -> h.onOutgoingInstantMessageSuccessEvent(message, e));
        } else {
            ImEvents.OutgoingInstantMessageFailureEvent e = new ImEvents.OutgoingInstantMessageFailureEvent(415, "Unsupported Media Type");
            Events.fireAfterCaller(handlers, h -> h.onOutgoingInstantMessageFailureEvent(message, e));
        }
        return message;
    }

    /** The network's side: the texts sent to the address ("user@domain") while no account here was registered at it. */
    public static List<String> getKeptMessages(String address) {
        return KEPT.getOrDefault(SipPresenceApi.address(address), new CopyOnWriteArrayList<>());
    }

    /** Tells the peer that the user is (refresh > 0) or is no longer typing. */
    public SipInstantMessage sendComposingMessage(String to, int mimeType, int refreshSeconds, int idleSeconds) {
        SipInstantMessage message = new SipInstantMessage(this);
        ImEvents.IsComposingMessageSuccessEvent e = new ImEvents.IsComposingMessageSuccessEvent();
        Events.fire(handlers, h -> h.onIsComposingMessageSuccessEvent(message, e));
        return message;
    }

    /** A remote party (from, "sip:user@domain") sends the account content of a mime type ("text/plain") as an "IM" or "SMS"; one of a type not accepted is refused (false). */
    public boolean receiveMessage(String from, String displayName, String messageType, String mimeType, String content) {
        if (!accepted.contains(mimeType)) return false;
        SipInstantMessage message = new SipInstantMessage(this);
        ImEvents.IncomingInstantMessageEvent e = new ImEvents.IncomingInstantMessageEvent(new com.counterpath.sdk.pb.Im.NameAddress(from, displayName), messageType, mimeType, content);
        Events.fire(handlers, h -> h.onIncomingInstantMessageEvent(message, e));
        return true;
    }
}
