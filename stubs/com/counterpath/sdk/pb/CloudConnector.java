// Stand-in for the outside SIP/XMPP SDK: its cloud connector events.
package com.counterpath.sdk.pb;

import java.util.List;

public final class CloudConnector {
    private CloudConnector() {}

    public enum ServiceConnectionStatus {
        ServiceConnectionStatus_Disconnected, ServiceConnectionStatus_Connecting, ServiceConnectionStatus_Authenticating,
        ServiceConnectionStatus_Connected, ServiceConnectionStatus_Disconnecting, ServiceConnectionStatus_ConnFailure,
        ServiceConnectionStatus_AuthFailure
    }

    public static class AddUserResponseEvent {
        private final boolean success;
        private final String errorDetails;

        public AddUserResponseEvent(boolean success, String errorDetails) {
            this.success = success;
            this.errorDetails = errorDetails;
        }

        public boolean isSuccess() { return success; }
        public String getErrorDetails() { return errorDetails; }
    }

    public static class OnAddUserResponse {
        private final AddUserResponseEvent addUserResponseEvent;

        public OnAddUserResponse(AddUserResponseEvent e) { addUserResponseEvent = e; }

        public AddUserResponseEvent getAddUserResponseEvent() { return addUserResponseEvent; }
    }

    public static class ServiceDescription {
        private final String region, service;

        public ServiceDescription(String region, String service) {
            this.region = region;
            this.service = service;
        }

        public String getRegion() { return region; }
        public String getService() { return service; }
    }

    /** When connected: the services reached and the token that authenticates the user to them. */
    public static class ServiceConnectionStatusEvent {
        private final ServiceConnectionStatus connectionStatus;
        private final PushNotification.AuthToken authToken;
        private final List<ServiceDescription> serviceDescriptions;

        public ServiceConnectionStatusEvent(ServiceConnectionStatus status, PushNotification.AuthToken token, List<ServiceDescription> services) {
            connectionStatus = status;
            authToken = token;
            serviceDescriptions = services;
        }

        public ServiceConnectionStatus getConnectionStatus() { return connectionStatus; }
        public PushNotification.AuthToken getAuthToken() { return authToken; }
        public List<ServiceDescription> getServiceDescriptions() { return serviceDescriptions; }
    }

    public static class OnServiceConnectionStatusChanged {
        private final ServiceConnectionStatusEvent serviceConnectionStatusEvent;

        public OnServiceConnectionStatusChanged(ServiceConnectionStatusEvent e) { serviceConnectionStatusEvent = e; }

        public ServiceConnectionStatusEvent getServiceConnectionStatusEvent() { return serviceConnectionStatusEvent; }
    }
}
