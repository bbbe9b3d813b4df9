// Stand-in for the outside SIP/XMPP SDK: its remote sync (message history server) messages and events.
package com.counterpath.sdk.pb;

import java.util.ArrayList;
import java.util.List;

public final class Remotesync {
    private Remotesync() {}

    public static class RemoteSyncSettings {
        private WebSocketSettings webSocketSettings = new WebSocketSettings();
        private String password = "";
        private List<String> accounts = new ArrayList<>();

        public WebSocketSettings getWebSocketSettings() { return webSocketSettings; }
        public void setWebSocketSettings(WebSocketSettings v) { webSocketSettings = v; }
        public String getPassword() { return password; }
        public void setPassword(String v) { password = v; }
        public List<String> getAccounts() { return accounts; }
        public void setAccounts(List<String> v) { accounts = v; }
    }

    /** A message. State 0 sent, 1 received; item type 0 IM, 2 SMS; source 0 this client, 1 another one. */
    public static class RemoteSyncItem {
        private String uniqueID = "", conversationID = "", account = "", to = "", from = "", content = "", contentType = "", clientID = "";
        private int state, itemType, source;
        private long clientTimestamp, serverID;
        private boolean itemDeleted, itemRead;

        public String getUniqueID() { return uniqueID; }
        public void setUniqueID(String v) { uniqueID = v; }
        public String getConversationID() { return conversationID; }
        public void setConversationID(String v) { conversationID = v; }
        public String getAccount() { return account; }
        public void setAccount(String v) { account = v; }
        public String getTo() { return to; }
        public void setTo(String v) { to = v; }
        public String getFrom() { return from; }
        public void setFrom(String v) { from = v; }
        public String getContent() { return content; }
        public void setContent(String v) { content = v; }
        public String getContentType() { return contentType; }
        public void setContentType(String v) { contentType = v; }
        public String getClientID() { return clientID; }
        public void setClientID(String v) { clientID = v; }
        public int getState() { return state; }
        public void setState(int v) { state = v; }
        public int getItemType() { return itemType; }
        public void setItemType(int v) { itemType = v; }
        public int getSource() { return source; }
        public void setSource(int v) { source = v; }
        public long getClientTimestamp() { return clientTimestamp; }
        public void setClientTimestamp(long v) { clientTimestamp = v; }
        public long getServerID() { return serverID; }
        public void setServerID(long v) { serverID = v; }
        public boolean getItemDeleted() { return itemDeleted; }
        public void setItemDeleted(boolean v) { itemDeleted = v; }
        public boolean getItemRead() { return itemRead; }
        public void setItemRead(boolean v) { itemRead = v; }
    }

    /** The server's answer for one item synced or updated; preexists when it held the item already. */
    public static class RemoteSyncItemUpdate {
        private final String clientID;
        private final long serverID;
        private final boolean itemRead, itemDeleted, preexists;

        public RemoteSyncItemUpdate(String clientID, long serverID, boolean itemRead, boolean itemDeleted, boolean preexists) {
            this.clientID = clientID;
            this.serverID = serverID;
            this.itemRead = itemRead;
            this.itemDeleted = itemDeleted;
            this.preexists = preexists;
        }

        public String getClientID() { return clientID; }
        public long getServerID() { return serverID; }
        public boolean getItemRead() { return itemRead; }
        public boolean getItemDeleted() { return itemDeleted; }
        public boolean getPreexists() { return preexists; }
    }

    public static class RemoteSyncConversationThreadItem {
        private final RemoteSyncItem latestMessage;
        private final int unreadMessages, totalMessages;

        public RemoteSyncConversationThreadItem(RemoteSyncItem latestMessage, int unreadMessages, int totalMessages) {
            this.latestMessage = latestMessage;
            this.unreadMessages = unreadMessages;
            this.totalMessages = totalMessages;
        }

        public RemoteSyncItem getLatestMessage() { return latestMessage; }
        public int getUnreadMessages() { return unreadMessages; }
        public int getTotalMessages() { return totalMessages; }
    }

    public static final class RemoteSyncEvents {
        private RemoteSyncEvents() {}

        /** States: 0 disconnected, 1 connecting, 2 connected, 3 failed. */
        public static class ConnectionStateEvent {
            private final int previousState;
            private final int currentState;

            public ConnectionStateEvent(int previousState, int currentState) {
                this.previousState = previousState;
                this.currentState = currentState;
            }

            public int getPreviousState() { return previousState; }
            public int getCurrentState() { return currentState; }
        }

        public static class SetAccountsEvent {
            private final long requestID;

            public SetAccountsEvent(long requestID) {
                this.requestID = requestID;
            }

            public long getRequestID() { return requestID; }
        }

        /** Items changed on the server by another client. */
        public static class NotificationUpdateEvent {
            private final List<RemoteSyncItem> itemsList;
            private final long revision;

            public NotificationUpdateEvent(List<RemoteSyncItem> itemsList, long revision) {
                this.itemsList = itemsList;
                this.revision = revision;
            }

            public List<RemoteSyncItem> getItemsList() { return itemsList; }
            public int getItemsCount() { return itemsList.size(); }
            public long getRevision() { return revision; }
        }

        public static class SyncItemsCompleteEvent {
            private final long requestID;
            private final List<RemoteSyncItemUpdate> itemsList;
            private final long revision;

            public SyncItemsCompleteEvent(long requestID, List<RemoteSyncItemUpdate> itemsList, long revision) {
                this.requestID = requestID;
                this.itemsList = itemsList;
                this.revision = revision;
            }

            public long getRequestID() { return requestID; }
            public List<RemoteSyncItemUpdate> getItemsList() { return itemsList; }
            public int getItemsCount() { return itemsList.size(); }
            public long getRevision() { return revision; }
        }

        public static class UpdateItemCompleteEvent {
            private final long requestID;
            private final RemoteSyncItemUpdate delta;
            private final long revision;

            public UpdateItemCompleteEvent(long requestID, RemoteSyncItemUpdate delta, long revision) {
                this.requestID = requestID;
                this.delta = delta;
                this.revision = revision;
            }

            public long getRequestID() { return requestID; }
            public RemoteSyncItemUpdate getDelta() { return delta; }
            public long getRevision() { return revision; }
        }

        public static class FetchRangeCompleteEvent {
            private final long requestID;
            private final List<RemoteSyncItem> itemsList;

            public FetchRangeCompleteEvent(long requestID, List<RemoteSyncItem> itemsList) {
                this.requestID = requestID;
                this.itemsList = itemsList;
            }

            public long getRequestID() { return requestID; }
            public List<RemoteSyncItem> getItemsList() { return itemsList; }
            public int getItemsCount() { return itemsList.size(); }
        }

        public static class FetchConversationsCompleteEvent {
            private final long requestID;
            private final List<RemoteSyncConversationThreadItem> itemsList;

            public FetchConversationsCompleteEvent(long requestID, List<RemoteSyncConversationThreadItem> itemsList) {
                this.requestID = requestID;
                this.itemsList = itemsList;
            }

            public long getRequestID() { return requestID; }
            public List<RemoteSyncConversationThreadItem> getItemsList() { return itemsList; }
            public int getItemsCount() { return itemsList.size(); }
        }

        public static class ConversationUpdatedEvent {
            private final long requestID;
            private final String conversationID;
            private final boolean setItemsRead;
            private final boolean setItemsDeleted;

            public ConversationUpdatedEvent(long requestID, String conversationID, boolean setItemsRead, boolean setItemsDeleted) {
                this.requestID = requestID;
                this.conversationID = conversationID;
                this.setItemsRead = setItemsRead;
                this.setItemsDeleted = setItemsDeleted;
            }

            public long getRequestID() { return requestID; }
            public String getConversationID() { return conversationID; }
            public boolean getSetItemsRead() { return setItemsRead; }
            public boolean getSetItemsDeleted() { return setItemsDeleted; }
        }

        public static class MessageCountEvent {
            private final long requestID;
            private final int unread;
            private final int total;

            public MessageCountEvent(long requestID, int unread, int total) {
                this.requestID = requestID;
                this.unread = unread;
                this.total = total;
            }

            public long getRequestID() { return requestID; }
            public int getUnread() { return unread; }
            public int getTotal() { return total; }
        }

        /** The error code is the server's error name, a string. */
        public static class OnErrorEvent {
            private final long requestID;
            private final String errorCode;
            private final String errorMessage;

            public OnErrorEvent(long requestID, String errorCode, String errorMessage) {
                this.requestID = requestID;
                this.errorCode = errorCode;
                this.errorMessage = errorMessage;
            }

            public long getRequestID() { return requestID; }
            public String getErrorCode() { return errorCode; }
            public String getErrorMessage() { return errorMessage; }
        }

        /** Server clock minus client clock, in ms. */
        public static class TimestampDeltaEvent {
            private final long timestampDelta;

            public TimestampDeltaEvent(long timestampDelta) {
                this.timestampDelta = timestampDelta;
            }

            public long getTimestampDelta() { return timestampDelta; }
        }
    }
}
