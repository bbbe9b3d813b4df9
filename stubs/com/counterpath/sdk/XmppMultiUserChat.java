// Stand-in for the outside SIP/XMPP SDK: one multi-user chat room as joined by an account, with the in-process conference service behind it.
package com.counterpath.sdk;

import com.counterpath.sdk.pb.Xmppmultiuserchat;
import com.counterpath.sdk.pb.Xmppmultiuserchat.ParticipantState;
import com.counterpath.sdk.pb.Xmppmultiuserchat.XmppMultiUserChatEvents;
import com.counterpath.sdk.pb.nano.Xmpp;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Joining a room that does not exist creates it: the service asks its creator for the room
 * configuration, and the room is ready once that is set. Messages and subject changes go to every
 * occupant, the sender included. A members-only room admits its creator and those invited to it;
 * an invitation reaches the invitee's connected account.
 */
public class XmppMultiUserChat {
    private static final Map<String, Room> ROOMS = new ConcurrentHashMap<>();

    private final XmppApiMultiUserChat api;
    private Room room;
    private String nickname = "";
    /** For an invitation received: the chat of the one who invited. */
    private XmppMultiUserChat inviter;

    XmppMultiUserChat(XmppApiMultiUserChat api) {
        this.api = api;
    }

    public XmppApiMultiUserChat getApi() { return api; }

    /** Joins the room (a name without a domain is on the account's conference service). */
    public void join(String room, String nickname, String password) {
        String jid = room.contains("@") ? room : room + "@" + api.service();
        this.nickname = nickname;
        Room r = ROOMS.computeIfAbsent(jid, Room::new);
        boolean created;
        synchronized (r) {
            this.room = r;
            created = r.occupants.isEmpty() && !r.configured;
            if (created) r.members.add(api.getAccount().jid());
            if (r.configured && r.membersOnly && !r.members.contains(api.getAccount().jid())) {
                XmppMultiUserChatEvents.MultiUserChatErrorEvent e = new XmppMultiUserChatEvents.MultiUserChatErrorEvent(6, "Membership is required to enter this room");
                Events.fire(api.handlers, h -> h.onMultiUserChatError(this, e));
                return;
            }
            for (XmppMultiUserChat o : r.occupants) {
                XmppMultiUserChatEvents.ParticipantAddedEvent e = new XmppMultiUserChatEvents.ParticipantAddedEvent(nickname, new ParticipantState("none", "participant"));
                Events.fire(o.api.handlers, h -> h.onParticipantAdded(o, e));
            }
            r.occupants.add(this);
        }
        if (created) {
            XmppMultiUserChatEvents.MultiUserChatConfigurationRequestedEvent e = new XmppMultiUserChatEvents.MultiUserChatConfigurationRequestedEvent(defaultForm());
            Events.fire(api.handlers, h -> h.onMultiUserChatConfigurationRequested(this, e));
        } else {
            ready(false);
        }
    }

    /** Submits the room configuration; the first one unlocks a new room. */
    public void setConfigurations(Xmpp.XmppDataForm form) {
        boolean first;
        synchronized (room) {
            first = !room.configured;
            room.configured = true;
            for (Xmpp.XmppDataFormField f : form.fields) {
                if (f.values.length == 0) continue;
                if ("muc#roomconfig_roomname".equals(f.name)) room.name = f.values[0];
                if ("muc#roomconfig_roomdesc".equals(f.name)) room.description = f.values[0];
                if ("muc#roomconfig_membersonly".equals(f.name)) room.membersOnly = "1".equals(f.values[0]);
            }
        }
        if (first) ready(true);
    }

    /** Sends a message to the room; the returned handle identifies it in the events. */
    public int sendMessage(String plain) {
        int message = Events.nextHandle();
        String id = UUID.randomUUID().toString();
        long now = System.currentTimeMillis();
        XmppMultiUserChatEvents.SendMessageSuccessEvent sent = new XmppMultiUserChatEvents.SendMessageSuccessEvent(message, id);
        Events.fire(api.handlers, h -> h.onSendMessageSuccess(this, sent));
        XmppMultiUserChatEvents.MultiUserChatNewMessageEvent e = new XmppMultiUserChatEvents.MultiUserChatNewMessageEvent(id, nickname, plain, now / 1000, (int) (now % 1000));
        for (XmppMultiUserChat o : room.occupants) Events.fire(o.api.handlers, h -> h.onMultiUserChatNewMessage(o, e));
        return message;
    }

    public void changeSubject(String subject) {
        room.subject = subject;
        XmppMultiUserChatEvents.MultiUserChatSubjectChangedEvent e = new XmppMultiUserChatEvents.MultiUserChatSubjectChangedEvent(nickname, subject);
        for (XmppMultiUserChat o : room.occupants) Events.fire(o.api.handlers, h -> h.onMultiUserChatSubjectChanged(o, e));
    }

    /** Reports the room's name, subject and description (disco#info), also to a chat that has not joined it. */
    public void getRoomInfo() {
        XmppMultiUserChatEvents.MultiUserChatRoomStateChangedEvent e = new XmppMultiUserChatEvents.MultiUserChatRoomStateChangedEvent(room.jid, room.name, room.subject, room.description);
        Events.fire(api.handlers, h -> h.onMultiUserChatRoomStateChanged(this, e));
    }

    /** Leaves the room; the service confirms to the leaver and tells the other occupants, if it was one. */
    public void leave(String reason) {
        XmppMultiUserChatEvents.ParticipantRemovedEvent removed = new XmppMultiUserChatEvents.ParticipantRemovedEvent(nickname, reason);
        if (room.occupants.remove(this))
            for (XmppMultiUserChat o : room.occupants) Events.fire(o.api.handlers, h -> h.onParticipantRemoved(o, removed));
        XmppMultiUserChatEvents.LocalUserLeftEvent e = new XmppMultiUserChatEvents.LocalUserLeftEvent(reason);
        Events.fire(api.handlers, h -> h.onLocalUserLeft(this, e));
    }

    /** Asks for one of the room's lists (4: members); the occupants' nicknames stand for their JIDs. */
    public void requestList(int type) {
        List<Xmppmultiuserchat.ConfigurationsListItem> items = new java.util.ArrayList<>();
        for (XmppMultiUserChat o : room.occupants) items.add(new Xmppmultiuserchat.ConfigurationsListItem(o.nickname));
        XmppMultiUserChatEvents.MultiUserChatListRequestedEvent e = new XmppMultiUserChatEvents.MultiUserChatListRequestedEvent(type, items);
        Events.fire(api.handlers, h -> h.onMultiUserChatListRequested(this, e));
    }

    /** Invites a user ("user@domain") to the room, making them a member; their connected accounts receive the invitation. */
    public void invite(String jid, String reason) {
        String invitee = jid.toLowerCase();
        room.members.add(invitee);
        long now = System.currentTimeMillis();
        XmppMultiUserChatEvents.MultiUserChatInvitationReceivedEvent e = new XmppMultiUserChatEvents.MultiUserChatInvitationReceivedEvent(room.jid, api.getAccount().jid(), reason, now / 1000, (int) (now % 1000));
        for (XmppApiMultiUserChat other : XmppApiMultiUserChat.CONNECTED) {
            if (!invitee.equals(other.getAccount().jid()) || other.getAccount().status != com.counterpath.sdk.pb.Xmpp.AccountStatus_Connected) continue;
            XmppMultiUserChat chat = other.newMultiUserChat();
            chat.room = room;
            chat.inviter = this;
            Events.fire(other.handlers, h -> h.onMultiUserChatInvitationReceived(chat, e));
        }
    }

    /** Declines the invitation this chat received; the one who invited hears it. */
    public void decline(String reason) {
        if (inviter == null) return;
        XmppMultiUserChatEvents.MultiUserChatInvitationDeclinedEvent e = new XmppMultiUserChatEvents.MultiUserChatInvitationDeclinedEvent(api.getAccount().jid(), reason);
        Events.fire(inviter.api.handlers, h -> h.onMultiUserChatInvitationDeclined(inviter, e));
    }

    private void ready(boolean isNewRoom) {
        XmppMultiUserChatEvents.MultiUserChatReadyEvent e = new XmppMultiUserChatEvents.MultiUserChatReadyEvent(room.jid, isNewRoom);
        Events.fire(api.handlers, h -> h.onMultiUserChatReady(this, e));
    }

    /** The form a new room's creator fills in (XEP-0045 room configuration, field types as XEP-0004: 0 boolean, 9 text-single). */
    private static Xmpp.XmppDataForm defaultForm() {
        Xmpp.XmppDataForm form = new Xmpp.XmppDataForm();
        form.fields = new Xmpp.XmppDataFormField[]{
                field("muc#roomconfig_roomname", 9, ""), field("muc#roomconfig_roomdesc", 9, ""),
                field("muc#roomconfig_persistentroom", 0, "0"), field("muc#roomconfig_publicroom", 0, "1"),
                field("muc#roomconfig_membersonly", 0, "0")};
        return form;
    }

    private static Xmpp.XmppDataFormField field(String name, int type, String value) {
        Xmpp.XmppDataFormField f = new Xmpp.XmppDataFormField();
        f.name = name;
        f.type = type;
        f.values = new String[]{value};
        return f;
    }

    /** A chat on a room of the service, not joined: to ask the room's info with. */
    static XmppMultiUserChat on(XmppApiMultiUserChat api, String jid) {
        XmppMultiUserChat chat = new XmppMultiUserChat(api);
        chat.room = ROOMS.get(jid);
        return chat;
    }

    /** The rooms on a conference service. */
    static List<String> roomsOn(String service) {
        List<String> jids = new java.util.ArrayList<>();
        for (String jid : ROOMS.keySet()) if (jid.endsWith("@" + service)) jids.add(jid);
        return jids;
    }

    private static final class Room {
        final String jid;
        final List<XmppMultiUserChat> occupants = new CopyOnWriteArrayList<>();
        /** Affiliated users ("user@domain"): the creator and everyone invited. */
        final java.util.Set<String> members = ConcurrentHashMap.newKeySet();
        boolean configured;
        volatile boolean membersOnly;
        volatile String name = "", subject = "", description = "";

        Room(String jid) { this.jid = jid; }
    }
}
