// Stand-in for the outside SIP/XMPP SDK: its SIP presence messages (subscription settings and presence events).
package com.counterpath.sdk.pb;

public final class Presence {
    // canned (predefined) presence statuses, published and received as their number
    public static final int CannedStatus_Available = 0;
    public static final int CannedStatus_Busy = 1;
    public static final int CannedStatus_Away = 2;
    public static final int CannedStatus_OnThePhone = 3;
    public static final int CannedStatus_DoNotDisturb = 4;
    public static final int CannedStatus_AppearOffline = 5;
    public static final int CannedStatus_Offline = 6;
    public static final int CannedStatus_BeRightBack = 7;
    public static final int CannedStatus_OutToLunch = 8;
    public static final int CannedStatus_OnVacation = 9;
    public static final int CannedStatus_Idle = 10;
    public static final int CannedStatus_Other = 11;

    private Presence() {}

    public static class PresenceSubscriptionSettings {
        private int expiresSeconds, minTimeBeforeResubscribeInSeconds, maxTimeBeforeResubscribeInSeconds;

        public void setExpiresSeconds(int v) { expiresSeconds = v; }
        public void setMinTimeBeforeResubscribeInSeconds(int v) { minTimeBeforeResubscribeInSeconds = v; }
        public void setMaxTimeBeforeResubscribeInSeconds(int v) { maxTimeBeforeResubscribeInSeconds = v; }
    }

    public static class StatusUpdate {
        private final com.counterpath.sdk.pb.nano.Presence.StatusUpdate nano = new com.counterpath.sdk.pb.nano.Presence.StatusUpdate();

        public StatusUpdate(String note) { nano.note = note; }

        public com.counterpath.sdk.pb.nano.Presence.StatusUpdate getNano() { return nano; }
    }

    public static final class PresenceEvents {
        private PresenceEvents() {}

        /** Status is the publisher's canned status value; the XML is the PIDF document, empty when none came. */
        public static class IncomingPresenceStatusEvent {
            private final int status;
            private final StatusUpdate statusUpdate;
            private final String xml;

            public IncomingPresenceStatusEvent(int status, String note, String xml) {
                this.status = status;
                statusUpdate = new StatusUpdate(note);
                this.xml = xml;
            }

            public int getStatus() { return status; }
            public StatusUpdate getStatusUpdate() { return statusUpdate; }
            public String getXml() { return xml; }
        }

        /** Subscription type: see Event.SubscriptionType_*. */
        public static class NewPresenceSubscriptionEvent {
            private final int subscriptionType;
            private final String remoteAddress;

            public NewPresenceSubscriptionEvent(int type, String remoteAddress) {
                subscriptionType = type;
                this.remoteAddress = remoteAddress;
            }

            public int getSubscriptionType() { return subscriptionType; }
            public String getRemoteAddress() { return remoteAddress; }
        }

        public static class PresenceSubscriptionEndedEvent {
            private final int endReason, retryTime;

            public PresenceSubscriptionEndedEvent(int endReason, int retryTime) {
                this.endReason = endReason;
                this.retryTime = retryTime;
            }

            public int getEndReason() { return endReason; }
            /** Seconds after which to subscribe again; 0 means do not. */
            public int getRetryTime() { return retryTime; }
        }

        /** Subscription state: see Event.SubscriptionState_*. */
        public static class PresenceSubscriptionStateChangedEvent {
            private final int subscriptionState;

            public PresenceSubscriptionStateChangedEvent(int state) { subscriptionState = state; }

            public int getSubscriptionState() { return subscriptionState; }
        }

        public static class PresenceReadyToSendEvent {
            private final String xml;

            public PresenceReadyToSendEvent(String xml) { this.xml = xml; }

            public String getXml() { return xml; }
        }

        public static class PresencePublicationSuccessEvent {
            @Override public String toString() { return "PresencePublicationSuccessEvent"; }
        }

        public static class PresencePublicationFailureEvent {
            private final int reason;

            public PresencePublicationFailureEvent(int reason) { this.reason = reason; }

            public int getReason() { return reason; }
        }

        public static class PresencePublicationRemoveEvent {
            @Override public String toString() { return "PresencePublicationRemoveEvent"; }
        }
    }
}
