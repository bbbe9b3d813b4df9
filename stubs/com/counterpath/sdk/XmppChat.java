// Stand-in for the outside SIP/XMPP SDK: a one-to-one XMPP chat.
package com.counterpath.sdk;

import com.counterpath.sdk.pb.Xmppchat.XmppChatEvents;

import java.util.UUID;

/**
 * Each message sent is taken by the server: it reports success with the message's id, after the
 * sender's current work. A peer whose account is connected in-process gets the message (and, the
 * first time, the chat) and the sender hears it delivered; it also hears the chat states.
 */
public class XmppChat {
    private final XmppApiChat api;
    private final int handle = Events.nextHandle();
    private volatile String remote;

    XmppChat(XmppApiChat api) {
        this.api = api;
    }

    public XmppApiChat getApi() { return api; }

    public int handle() { return handle; }

    public void addParticipant(String jid) {
        remote = jid.toLowerCase();
        api.chats.put(remote, this);
    }

    public void start() {}

    /** Accepts a chat the remote party started. */
    public void accept() {}

    public void end() {
        if (remote != null) api.chats.remove(remote, this);
        XmppChatEvents.ChatEndedEvent e = new XmppChatEvents.ChatEndedEvent(handle);
        Events.fire(api.handlers, h -> h.onChatEnded(this, e));
    }

    /** Sends a message; the returned handle identifies it in the events. */
    public int sendMessage(String text) {
        int message = Events.nextHandle();
        String id = UUID.randomUUID().toString();
        XmppChatEvents.SendMessageSuccessEvent e = new XmppChatEvents.SendMessageSuccessEvent(message, id);
        Events.fireAfterCaller(api.handlers, h -> h.onSendMessageSuccess(this, e));
        XmppChat peer = peer();
        if (peer != null) {
            long now = System.currentTimeMillis();
            XmppChatEvents.NewMessageEvent in = new XmppChatEvents.NewMessageEvent(id, api.getAccount().jid(), text, "", now / 1000, (int) (now % 1000));
            Events.fireAfterCaller(peer.api.handlers, h -> h.onNewMessage(peer, in));
            XmppChatEvents.MessageDeliveredEvent delivered = new XmppChatEvents.MessageDeliveredEvent(message, 1);
            Events.fireAfterCaller(api.handlers, h -> h.onMessageDelivered(this, delivered));
        }
        return message;
    }

    /** Chat state sent to the peer (15 s refresh and idle while typing, 0 when stopped): 2 composing, else 1. */
    public void setComposingMessage(int refreshSeconds, int idleSeconds) {
        XmppChat peer = peer();
        if (peer == null) return;
        XmppChatEvents.IsComposingMessageEvent e = new XmppChatEvents.IsComposingMessageEvent(refreshSeconds > 0 ? 2 : 1);
        Events.fireAfterCaller(peer.api.handlers, h -> h.onIsComposingMessage(peer, e));
    }

    /** The peer's chat with this account when its account is connected in-process (made and announced to it at first), else null. */
    private XmppChat peer() {
        XmppApiChat other = remote == null ? null : XmppApiChat.connected(remote);
        if (other == null) return null;
        String me = api.getAccount().jid();
        XmppChat chat = other.chats.get(me);
        if (chat == null) {
            chat = new XmppChat(other);
            chat.addParticipant(me);
            XmppChat announced = chat;
            XmppChatEvents.NewChatEvent e = new XmppChatEvents.NewChatEvent(me);
            Events.fireAfterCaller(other.handlers, h -> h.onNewChat(announced, e));
        }
        return chat;
    }
}
