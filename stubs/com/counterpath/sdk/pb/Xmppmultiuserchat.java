// Stand-in for the outside SIP/XMPP SDK: its XMPP multi-user chat (XEP-0045) events.
package com.counterpath.sdk.pb;

import java.util.List;

public final class Xmppmultiuserchat {
    private Xmppmultiuserchat() {}

    /** Affiliation and role of a room occupant (their XEP-0045 names, e.g. "owner", "moderator"). */
    public static class ParticipantState {
        private final String affiliation, role;

        public ParticipantState(String affiliation, String role) {
            this.affiliation = affiliation;
            this.role = role;
        }

        public String getAffiliation() { return affiliation; }
        public String getRole() { return role; }
    }

    public static class ConfigurationsListItem {
        private final String jid;

        public ConfigurationsListItem(String jid) { this.jid = jid; }

        public String getJid() { return jid; }
    }

    /** Times are timestamp seconds plus millisecond; error type indexes the app's error kinds (3, 6, 9 are handled). */
    public static final class XmppMultiUserChatEvents {
        private XmppMultiUserChatEvents() {}

        public static class RoomBookmarksReceivedEvent {}

        public static class ServiceAvailabilityEvent {
            private final String service;
            private final boolean available;

            public ServiceAvailabilityEvent(String service, boolean available) {
                this.service = service;
                this.available = available;
            }

            public String getService() { return service; }
            public boolean getAvailable() { return available; }
        }

        public static class MultiUserChatConfigurationRequestedEvent {
            private final com.counterpath.sdk.pb.nano.Xmpp.XmppDataForm xmppDataForm;

            public MultiUserChatConfigurationRequestedEvent(com.counterpath.sdk.pb.nano.Xmpp.XmppDataForm xmppDataForm) {
                this.xmppDataForm = xmppDataForm;
            }

            public com.counterpath.sdk.pb.nano.Xmpp.XmppDataForm getXmppDataForm() { return xmppDataForm; }
        }

        public static class MultiUserChatRoomStateChangedEvent {
            private final String roomJid;
            private final String name;
            private final String subject;
            private final String description;

            public MultiUserChatRoomStateChangedEvent(String roomJid, String name, String subject, String description) {
                this.roomJid = roomJid;
                this.name = name;
                this.subject = subject;
                this.description = description;
            }

            public String getRoomJid() { return roomJid; }
            public String getName() { return name; }
            public String getSubject() { return subject; }
            public String getDescription() { return description; }
        }

        public static class RoomListRetrievedEvent {
            private final List<String> roomJidsList;

            public RoomListRetrievedEvent(List<String> roomJidsList) {
                this.roomJidsList = roomJidsList;
            }

            public List<String> getRoomJidsList() { return roomJidsList; }
        }

        public static class MultiUserChatReadyEvent {
            private final String roomJid;
            private final boolean isNewRoom;

            public MultiUserChatReadyEvent(String roomJid, boolean isNewRoom) {
                this.roomJid = roomJid;
                this.isNewRoom = isNewRoom;
            }

            public String getRoomJid() { return roomJid; }
            public boolean getIsNewRoom() { return isNewRoom; }
        }

        public static class SendMessageSuccessEvent {
            private final int message;
            private final String messageId;

            public SendMessageSuccessEvent(int message, String messageId) {
                this.message = message;
                this.messageId = messageId;
            }

            public int getMessage() { return message; }
            public String getMessageId() { return messageId; }
        }

        public static class SendMessageFailureEvent {
            private final int message;

            public SendMessageFailureEvent(int message) {
                this.message = message;
            }

            public int getMessage() { return message; }
        }

        public static class MultiUserChatNewMessageEvent {
            private final String messageId;
            private final String nickname;
            private final String plain;
            private final long timestamp;
            private final int millisecond;

            public MultiUserChatNewMessageEvent(String messageId, String nickname, String plain, long timestamp, int millisecond) {
                this.messageId = messageId;
                this.nickname = nickname;
                this.plain = plain;
                this.timestamp = timestamp;
                this.millisecond = millisecond;
            }

            public String getMessageId() { return messageId; }
            public String getNickname() { return nickname; }
            public String getPlain() { return plain; }
            public long getTimestamp() { return timestamp; }
            public int getMillisecond() { return millisecond; }
        }

        public static class MultiUserChatErrorEvent {
            private final int type;
            private final String error;

            public MultiUserChatErrorEvent(int type, String error) {
                this.type = type;
                this.error = error;
            }

            public int getType() { return type; }
            public String getError() { return error; }
        }

        public static class MultiUserChatSubjectChangedEvent {
            private final String nickname;
            private final String subject;

            public MultiUserChatSubjectChangedEvent(String nickname, String subject) {
                this.nickname = nickname;
                this.subject = subject;
            }

            public String getNickname() { return nickname; }
            public String getSubject() { return subject; }
        }

        public static class MultiUserChatInvitationReceivedEvent {
            private final String room;
            private final String jid;
            private final String reason;
            private final long timeStamp;
            private final int millisecond;

            public MultiUserChatInvitationReceivedEvent(String room, String jid, String reason, long timeStamp, int millisecond) {
                this.room = room;
                this.jid = jid;
                this.reason = reason;
                this.timeStamp = timeStamp;
                this.millisecond = millisecond;
            }

            public String getRoom() { return room; }
            public String getJid() { return jid; }
            public String getReason() { return reason; }
            public long getTimeStamp() { return timeStamp; }
            public int getMillisecond() { return millisecond; }
        }

        public static class MultiUserChatInvitationDeclinedEvent {
            private final String jid;
            private final String reason;

            public MultiUserChatInvitationDeclinedEvent(String jid, String reason) {
                this.jid = jid;
                this.reason = reason;
            }

            public String getJid() { return jid; }
            public String getReason() { return reason; }
        }

        public static class ParticipantAddedEvent {
            private final String nickname;
            private final ParticipantState state;

            public ParticipantAddedEvent(String nickname, ParticipantState state) {
                this.nickname = nickname;
                this.state = state;
            }

            public String getNickname() { return nickname; }
            public ParticipantState getState() { return state; }
        }

        public static class ParticipantRemovedEvent {
            private final String nickname;
            private final String reason;

            public ParticipantRemovedEvent(String nickname, String reason) {
                this.nickname = nickname;
                this.reason = reason;
            }

            public String getNickname() { return nickname; }
            public String getReason() { return reason; }
        }

        public static class ParticipantUpdatedEvent {
            private final String nickname;
            private final ParticipantState state;

            public ParticipantUpdatedEvent(String nickname, ParticipantState state) {
                this.nickname = nickname;
                this.state = state;
            }

            public String getNickname() { return nickname; }
            public ParticipantState getState() { return state; }
        }

        public static class ParticipantSelfUpdatedEvent {
            private final ParticipantState state;

            public ParticipantSelfUpdatedEvent(ParticipantState state) {
                this.state = state;
            }

            public ParticipantState getState() { return state; }
        }

        public static class ParticipantChatStateEvent {
            private final String nickname;
            private final int state;

            public ParticipantChatStateEvent(String nickname, int state) {
                this.nickname = nickname;
                this.state = state;
            }

            public String getNickname() { return nickname; }
            public int getState() { return state; }
        }

        public static class MultiUserChatListRequestedEvent {
            private final int xmppMultiUserChatListType;
            private final List<ConfigurationsListItem> configurationsListItemsList;

            public MultiUserChatListRequestedEvent(int xmppMultiUserChatListType, List<ConfigurationsListItem> configurationsListItemsList) {
                this.xmppMultiUserChatListType = xmppMultiUserChatListType;
                this.configurationsListItemsList = configurationsListItemsList;
            }

            public int getXmppMultiUserChatListType() { return xmppMultiUserChatListType; }
            public List<ConfigurationsListItem> getConfigurationsListItemsList() { return configurationsListItemsList; }
        }

        public static class LocalUserLeftEvent {
            private final String reason;

            public LocalUserLeftEvent(String reason) {
                this.reason = reason;
            }

            public String getReason() { return reason; }
        }
    }
}
