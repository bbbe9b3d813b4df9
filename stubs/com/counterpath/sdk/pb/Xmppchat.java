// Stand-in for the outside SIP/XMPP SDK: its XMPP one-to-one chat events.
package com.counterpath.sdk.pb;

public final class Xmppchat {
    private Xmppchat() {}

    public static final class XmppChatEvents {
        private XmppChatEvents() {}

        public static class NewChatEvent {
            private final String remote;

            public NewChatEvent(String remote) { this.remote = remote; }

            public String getRemote() { return remote; }
        }

        public static class ChatEndedEvent {
            private final int xmppChatHandle;

            public ChatEndedEvent(int handle) { xmppChatHandle = handle; }

            public int getXmppChatHandle() { return xmppChatHandle; }
        }

        /** Time is timestamp seconds plus millisecond. */
        public static class NewMessageEvent {
            private final long timestamp;
            private final int millisecond;
            private final String messageId, from, messageContent, threadId;

            public NewMessageEvent(String messageId, String from, String messageContent, String threadId, long timestamp, int millisecond) {
                this.messageId = messageId;
                this.from = from;
                this.messageContent = messageContent;
                this.threadId = threadId;
                this.timestamp = timestamp;
                this.millisecond = millisecond;
            }

            public long getTimestamp() { return timestamp; }
            public int getMillisecond() { return millisecond; }
            public String getMessageId() { return messageId; }
            public String getFrom() { return from; }
            public String getMessageContent() { return messageContent; }
            public String getThreadId() { return threadId; }
        }

        /** State 2 is composing (typing). */
        public static class IsComposingMessageEvent {
            private final int state;

            public IsComposingMessageEvent(int state) { this.state = state; }

            public int getState() { return state; }
        }

        /** Message is the handle that XmppChat.sendMessage returned; messageId the message's id on the wire. */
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

            public SendMessageFailureEvent(int message) { this.message = message; }

            public int getMessage() { return message; }
        }

        public static class MessageDeliveredEvent {
            private final int message, messageDeliveryStatus;

            public MessageDeliveredEvent(int message, int status) {
                this.message = message;
                messageDeliveryStatus = status;
            }

            public int getMessage() { return message; }
            public int getMessageDeliveryStatus() { return messageDeliveryStatus; }
        }

        public static class MessageDeliveryErrorEvent extends MessageDeliveredEvent {
            public MessageDeliveryErrorEvent(int message, int status) { super(message, status); }
        }

        public static class MessageDisplayedEvent {
            private final int message;

            public MessageDisplayedEvent(int message) { this.message = message; }

            public int getMessage() { return message; }
        }

        public static class NotifyMessageDeliveredSuccessEvent {}

        public static class NotifyMessageDisplayedSuccessEvent {}

        public static class ValidateChatHandleResultEvent {}

        public static class ErrorEvent {
            private final String errorText;

            public ErrorEvent(String errorText) { this.errorText = errorText; }

            public String getErrorText() { return errorText; }
        }
    }
}
