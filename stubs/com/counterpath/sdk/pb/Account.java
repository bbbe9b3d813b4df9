// Stand-in for the outside SIP/XMPP SDK: its SIP account messages (settings and account events).
package com.counterpath.sdk.pb;

public final class Account {
    // account status values carried by AccountStatusChangedEvent
    public static final int AccountStatus_Registered = 1;
    public static final int AccountStatus_Failure = 2;
    public static final int AccountStatus_Unregistered = 3;
    public static final int AccountStatus_Registering = 4;
    public static final int AccountStatus_WaitingToRegister = 5;
    public static final int AccountStatus_Unregistering = 6;
    public static final int AccountStatus_Refreshing = 7;
    // SIP transport values: 1 auto, 2 UDP, 3 TCP, 4 TLS
    public static final int SipTransportType_Auto = 1;
    public static final int SipTransportType_UDP = 2;

    private Account() {}

    public static class AccountSettings {
        private String username = "", domain = "", password = "", outboundProxy = "";
        private int sipTransportType = SipTransportType_Auto;
        private String[] requiredCertPublicKeys = new String[0];
        private TunnelConfig tunnelConfig;

        public String getUsername() { return username; }
        public void setUsername(String v) { username = v; }
        public String getDomain() { return domain; }
        public void setDomain(String v) { domain = v; }
        public String getPassword() { return password; }
        public void setPassword(String v) { password = v; }
        public String getOutboundProxy() { return outboundProxy; }
        public void setOutboundProxy(String v) { outboundProxy = v; }
        public int getSipTransportType() { return sipTransportType; }
        public void setSipTransportType(int v) { sipTransportType = v; }
        public String[] getRequiredCertPublicKeys() { return requiredCertPublicKeys; }
        public void setRequiredCertPublicKeys(String[] v) { requiredCertPublicKeys = v; }
        public TunnelConfig getTunnelConfig() { return tunnelConfig; }
        public void setTunnelConfig(TunnelConfig v) { tunnelConfig = v; }
    }

    /** Tunnel type 1 is the Stretto tunnel, whose session id names the tunnel. */
    public static class TunnelConfig {
        private int tunnelType;
        private String strettoTunnelSessionID = "", strettoTunnelURL = "";

        public int getTunnelType() { return tunnelType; }
        public void setTunnelType(int v) { tunnelType = v; }
        public String getStrettoTunnelSessionID() { return strettoTunnelSessionID; }
        public void setStrettoTunnelSessionID(String v) { strettoTunnelSessionID = v; }
        public void setStrettoTunnelURL(String v) { strettoTunnelURL = v; }
    }

    public static final class AccountEvents {
        private AccountEvents() {}

        public static class AccountStatusChangedEvent {
            private final int accountHandle, transportType, signalingStatusCode, ipVersionInUse;
            private int accountStatus, accountReason;
            private final String signalingResponseText;

            public AccountStatusChangedEvent(int accountHandle, int accountStatus, int accountReason, int transportType,
                                             int signalingStatusCode, String signalingResponseText, int ipVersionInUse) {
                this.accountHandle = accountHandle;
                this.accountStatus = accountStatus;
                this.accountReason = accountReason;
                this.transportType = transportType;
                this.signalingStatusCode = signalingStatusCode;
                this.signalingResponseText = signalingResponseText;
                this.ipVersionInUse = ipVersionInUse;
            }

            public int getAccountHandle() { return accountHandle; }
            public int getAccountStatus() { return accountStatus; }
            public void setAccountStatus(int v) { accountStatus = v; }
            /** 0 none, 1 no network, 2 cellular data not allowed. */
            public int getAccountReason() { return accountReason; }
            public void setAccountReason(int v) { accountReason = v; }
            public int getTransportType() { return transportType; }
            public int getSignalingStatusCode() { return signalingStatusCode; }
            public String getSignalingResponseText() { return signalingResponseText; }
            /** 0 IPv4, 1 IPv6. */
            public int getIpVersionInUse() { return ipVersionInUse; }

            @Override
            public String toString() {
                return "AccountStatusChangedEvent{handle=" + accountHandle + ", status=" + accountStatus + ", reason=" + accountReason
                        + ", code=" + signalingStatusCode + " " + signalingResponseText + "}";
            }
        }

        public static class AccountAdornmentEvent {}

        public static class LicensingErrorEvent {}
    }
}
