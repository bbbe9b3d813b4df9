// Stand-in for the outside SIP/XMPP SDK: SIP instant messages (SIP MESSAGE) of one account.
package com.counterpath.sdk;

import com.counterpath.sdk.handler.SipInstantMessageHandler;
import com.counterpath.sdk.pb.Im.ImEvents;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Every message sent is accepted by the next hop: it reports success (200 OK) after the sender's current work. */
public class SipInstantMessageApi {
    private final SipAccount account;
    private final List<SipInstantMessageHandler> handlers = new CopyOnWriteArrayList<>();
    private final java.util.Set<String> accepted = java.util.concurrent.ConcurrentHashMap.newKeySet();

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
        ImEvents.OutgoingInstantMessageSuccessEvent e = new ImEvents.OutgoingInstantMessageSuccessEvent(200, "OK");
        Events.fireAfterCaller(handlers, h -> h.onOutgoingInstantMessageSuccessEvent(message, e));
        return message;
    }

    /** Tells the peer that the user is (refresh > 0) or is no longer typing. */
    public SipInstantMessage sendComposingMessage(String to, int mimeType, int refreshSeconds, int idleSeconds) {
        SipInstantMessage message = new SipInstantMessage(this);
        ImEvents.IsComposingMessageSuccessEvent e = new ImEvents.IsComposingMessageSuccessEvent();
        Events.fire(handlers, h -> h.onIsComposingMessageSuccessEvent(message, e));
        return message;
    }

    /** A remote party (from, "sip:user@domain") sends the account content of a mime type ("text/plain") as an "IM" or "SMS"; one of a type not accepted is refused. */
    public void receiveMessage(String from, String displayName, String messageType, String mimeType, String content) {
        if (!accepted.contains(mimeType)) return;
        SipInstantMessage message = new SipInstantMessage(this);
        ImEvents.IncomingInstantMessageEvent e = new ImEvents.IncomingInstantMessageEvent(new com.counterpath.sdk.pb.Im.NameAddress(from, displayName), messageType, mimeType, content);
        Events.fire(handlers, h -> h.onIncomingInstantMessageEvent(message, e));
    }
}
