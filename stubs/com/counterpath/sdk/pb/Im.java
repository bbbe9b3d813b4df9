// Stand-in for the outside SIP/XMPP SDK: its SIP instant message events.
package com.counterpath.sdk.pb;

public final class Im {
    private Im() {}

    /** A SIP party: address and display name. */
    public static class NameAddress {
        private final String address, displayName;

        public NameAddress(String address, String displayName) {
            this.address = address;
            this.displayName = displayName;
        }

        public String getAddress() { return address; }
        public String getDisplayName() { return displayName; }
    }

    public static final class ImEvents {
        private ImEvents() {}

        /** Mime type such as "text/plain"; message type "IM" or "SMS". */
        public static class IncomingInstantMessageEvent {
            private final NameAddress from;
            private final String messageType, mimeType, content;

            public IncomingInstantMessageEvent(NameAddress from, String messageType, String mimeType, String content) {
                this.from = from;
                this.messageType = messageType;
                this.mimeType = mimeType;
                this.content = content;
            }

            public NameAddress getFrom() { return from; }
            public String getMessageType() { return messageType; }
            public String getMimeType() { return mimeType; }
            public String getContent() { return content; }
        }

        public static class OutgoingInstantMessageSuccessEvent {
            private final int signalingStatusCode;
            private final String signalingResponseText;

            public OutgoingInstantMessageSuccessEvent(int code, String text) {
                signalingStatusCode = code;
                signalingResponseText = text;
            }

            public int getSignalingStatusCode() { return signalingStatusCode; }
            public String getSignalingResponseText() { return signalingResponseText; }
        }

        public static class OutgoingInstantMessageFailureEvent extends OutgoingInstantMessageSuccessEvent {
            public OutgoingInstantMessageFailureEvent(int code, String text) { super(code, text); }
        }

        /** State 2 is active (typing). */
        public static class IsComposingMessageEvent {
            private final NameAddress from;
            private final int isComposingMessageState;

            public IsComposingMessageEvent(NameAddress from, int state) {
                this.from = from;
                isComposingMessageState = state;
            }

            public NameAddress getFrom() { return from; }
            public int getIsComposingMessageState() { return isComposingMessageState; }
        }

        public static class IsComposingMessageSuccessEvent {}

        public static class IsComposingMessageFailureEvent {}
    }
}
