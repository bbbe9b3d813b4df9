// Stand-in for the outside SIP/XMPP SDK: a one-to-one XMPP chat.
package com.counterpath.sdk;

import com.counterpath.sdk.pb.Xmppchat.XmppChatEvents;

import java.util.UUID;

/** Each message sent is taken by the server: it reports success with the message's id. */
public class XmppChat {
    private final XmppApiChat api;
    private final int handle = Events.nextHandle();

    XmppChat(XmppApiChat api) {
        this.api = api;
    }

    public XmppApiChat getApi() { return api; }

    public int handle() { return handle; }

    public void addParticipant(String jid) {}

    public void start() {}

    /** Accepts a chat the remote party started. */
    public void accept() {}

    public void end() {
        XmppChatEvents.ChatEndedEvent e = new XmppChatEvents.ChatEndedEvent(handle);
        Events.fire(api.handlers, h -> h.onChatEnded(this, e));
    }

    /** Sends a message; the returned handle identifies it in the events. */
    public int sendMessage(String text) {
        int message = Events.nextHandle();
        XmppChatEvents.SendMessageSuccessEvent e = new XmppChatEvents.SendMessageSuccessEvent(message, UUID.randomUUID().toString());
        Events.fire(api.handlers, h -> h.onSendMessageSuccess(this, e));
        return message;
    }

    /** Chat state sent to the peer (15 s refresh and idle while typing, 0 when stopped). */
    public void setComposingMessage(int refreshSeconds, int idleSeconds) {}
}
