// Stand-in for the outside SIP/XMPP SDK: its cloud push notification messages.
package com.counterpath.sdk.pb;

public final class PushNotification {
    private PushNotification() {}

    /** The token the cloud gave a connected user. */
    public static class AuthToken {
        private final String value;

        public AuthToken(String value) { this.value = value; }

        public String getValue() { return value; }
    }

    public static final class PushNotificationEvents {
        private PushNotificationEvents() {}

        public static class PushRegistrationSuccessEvent {
            private final long endpointHandle;
            private final String endpointId;

            public PushRegistrationSuccessEvent(long endpointHandle, String endpointId) {
                this.endpointHandle = endpointHandle;
                this.endpointId = endpointId;
            }

            public long getEndpointHandle() { return endpointHandle; }
            public String getEndpointId() { return endpointId; }
        }

        public static class PushRegistrationFailureEvent {
            private final long endpointHandle;

            public PushRegistrationFailureEvent(long endpointHandle) { this.endpointHandle = endpointHandle; }

            public long getEndpointHandle() { return endpointHandle; }
        }
    }
}
