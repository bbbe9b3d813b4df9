// Stand-in for the outside SIP/XMPP SDK: multi-user chat (XEP-0045) of an XMPP account.
package com.counterpath.sdk;

import com.counterpath.sdk.handler.XmppMultiUserChatHandler;
import com.counterpath.sdk.pb.Xmppmultiuserchat.XmppMultiUserChatEvents;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Once the account connects, the server offers its conference service, conference.<domain>. */
public class XmppApiMultiUserChat {
    /** The services of the accounts that connected, to deliver invitations to. */
    static final CopyOnWriteArrayList<XmppApiMultiUserChat> CONNECTED = new CopyOnWriteArrayList<>();

    private final XmppAccount account;
    final List<XmppMultiUserChatHandler> handlers = new CopyOnWriteArrayList<>();

    XmppApiMultiUserChat(XmppAccount account) {
        this.account = account;
    }

    public static XmppApiMultiUserChat get(XmppAccount account) { return account.mucApi; }

    public XmppAccount getAccount() { return account; }

    public List<XmppMultiUserChatHandler> getHandlers() { return handlers; }

    /** A handler added while the account is connected hears the service offered, as one added before the connection did. */
    public void addHandler(XmppMultiUserChatHandler h) {
        handlers.add(h);
        if (account.status == com.counterpath.sdk.pb.Xmpp.AccountStatus_Connected) offerService(java.util.Collections.singletonList(h));
    }

    public void removeHandler(XmppMultiUserChatHandler h) { handlers.remove(h); }

    /** A chat object, to join (or create) a room with. */
    public XmppMultiUserChat newMultiUserChat() { return new XmppMultiUserChat(this); }

    /** A chat object on a room not joined (a name without a domain is on this service), to ask the room's info with. */
    public XmppMultiUserChat newMultiUserChat(String room) {
        return XmppMultiUserChat.on(this, room.contains("@") ? room : room + "@" + service());
    }

    /** Asks the conference service for its rooms. */
    public void getRoomList() {
        XmppMultiUserChatEvents.RoomListRetrievedEvent e = new XmppMultiUserChatEvents.RoomListRetrievedEvent(XmppMultiUserChat.roomsOn(service()));
        Events.fire(handlers, h -> h.onRoomListRetrieved(account, e));
    }

    String service() {
        return "conference." + account.getSettings().getDomain();
    }

    void connected() {
        CONNECTED.addIfAbsent(this);
        offerService(handlers);
    }

    private void offerService(List<XmppMultiUserChatHandler> to) {
        XmppMultiUserChat chat = newMultiUserChat();
        XmppMultiUserChatEvents.ServiceAvailabilityEvent e = new XmppMultiUserChatEvents.ServiceAvailabilityEvent(service(), true);
        Events.fire(to, h -> h.onServiceAvailability(chat, e));
    }
}
