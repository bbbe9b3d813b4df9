// Stand-in for the outside SIP/XMPP SDK: its conversation (call) settings and call events.
package com.counterpath.sdk.pb;

public final class Conversation {
    // states carried by ConversationStateChangedEvent
    public static final int ConversationState_LocalOriginated = 1;
    public static final int ConversationState_RemoteRinging = 2;
    public static final int ConversationState_Connected = 3;
    // reasons carried by ConversationEndedEvent
    public static final int ConversationEndReason_UserTerminatedLocally = 1;
    public static final int ConversationEndReason_ServerRejected = 2;
    public static final int ConversationEndReason_UserTerminatedRemotely = 3;
    // directions carried by NewConversationEvent
    public static final int ConversationType_Incoming = 1;
    public static final int ConversationType_Outgoing = 2;

    private Conversation() {}

    /** NAT traversal mode: 0 none, 2 STUN, 3 TURN, 4 ICE; server source 1 is a DNS SRV lookup. */
    public static class ConversationSettings {
        private int natTraversalMode, natTraversalServerSource;
        private String natTraversalServer = "", turnUsername = "", turnPassword = "";

        public int getNatTraversalMode() { return natTraversalMode; }
        public void setNatTraversalMode(int v) { natTraversalMode = v; }
        public int getNatTraversalServerSource() { return natTraversalServerSource; }
        public void setNatTraversalServerSource(int v) { natTraversalServerSource = v; }
        public String getNatTraversalServer() { return natTraversalServer; }
        public void setNatTraversalServer(String v) { natTraversalServer = v; }
        public String getTurnUsername() { return turnUsername; }
        public void setTurnUsername(String v) { turnUsername = v; }
        public String getTurnPassword() { return turnPassword; }
        public void setTurnPassword(String v) { turnPassword = v; }
    }

    public static final class ConversationEvents {
        private ConversationEvents() {}

        /** A call began, placed here or arriving: its direction and the remote party's address ("sip:user@domain"). */
        public static class NewConversationEvent {
            private final int conversationType;
            private final String remoteAddress;

            public NewConversationEvent(int conversationType, String remoteAddress) {
                this.conversationType = conversationType;
                this.remoteAddress = remoteAddress;
            }

            public int getConversationType() { return conversationType; }
            public String getRemoteAddress() { return remoteAddress; }
        }

        /** The call moved on: the SIP status that moved it (180, 200) and the remote party's display name. */
        public static class ConversationStateChangedEvent {
            private final int conversationState, sipResponseCode;
            private final String remoteDisplayName;

            public ConversationStateChangedEvent(int conversationState, int sipResponseCode, String remoteDisplayName) {
                this.conversationState = conversationState;
                this.sipResponseCode = sipResponseCode;
                this.remoteDisplayName = remoteDisplayName;
            }

            public int getConversationState() { return conversationState; }
            public int getSipResponseCode() { return sipResponseCode; }
            public String getRemoteDisplayName() { return remoteDisplayName; }
        }

        /** The call is over: why, and the SIP status that ended it. */
        public static class ConversationEndedEvent {
            private final int endReason, sipResponseCode;
            private final String sipResponseText;

            public ConversationEndedEvent(int endReason, int sipResponseCode, String sipResponseText) {
                this.endReason = endReason;
                this.sipResponseCode = sipResponseCode;
                this.sipResponseText = sipResponseText;
            }

            public int getEndReason() { return endReason; }
            public int getSipResponseCode() { return sipResponseCode; }
            public String getSipResponseText() { return sipResponseText; }
        }

        /** The answer to a transfer request (REFER): 202 when the far end took it. */
        public static class TransferResponseEvent {
            private final int sipResponseCode;

            public TransferResponseEvent(int sipResponseCode) {
                this.sipResponseCode = sipResponseCode;
            }

            public int getSipResponseCode() { return sipResponseCode; }
        }
    }
}
