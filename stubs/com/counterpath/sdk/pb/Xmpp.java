// Stand-in for the outside SIP/XMPP SDK: its XMPP account messages (settings, account events, cloud account states).
package com.counterpath.sdk.pb;

import java.util.List;

public final class Xmpp {
    // account status values carried by XmppAccountStatusChangedEvent and XmppAccountState (4 to 7 are transitional)
    public static final int AccountStatus_Connected = 1;
    public static final int AccountStatus_Failure = 2;
    public static final int AccountStatus_Disconnected = 3;
    public static final int AccountStatus_Connecting = 4;
    public static final int AccountStatus_Disconnecting = 6;

    private Xmpp() {}

    public static class XmppAccountSettings {
        private String username = "", domain = "", password = "", resource = "";

        public String getUsername() { return username; }
        public void setUsername(String v) { username = v; }
        public String getDomain() { return domain; }
        public void setDomain(String v) { domain = v; }
        public String getPassword() { return password; }
        public void setPassword(String v) { password = v; }
        public String getResource() { return resource; }
        public void setResource(String v) { resource = v; }
    }

    public static final class XmppAccountEvents {
        private XmppAccountEvents() {}

        public static class XmppAccountStatusChangedEvent {
            private final int accountHandle, accountStatus, errorStatusCode;
            private final String errorText;

            public XmppAccountStatusChangedEvent(int accountHandle, int accountStatus, int errorStatusCode, String errorText) {
                this.accountHandle = accountHandle;
                this.accountStatus = accountStatus;
                this.errorStatusCode = errorStatusCode;
                this.errorText = errorText;
            }

            public int getAccountHandle() { return accountHandle; }
            public int getAccountStatus() { return accountStatus; }
            public int getErrorStatusCode() { return errorStatusCode; }
            public String getErrorText() { return errorText; }

            @Override
            public String toString() {
                return "XmppAccountStatusChangedEvent{handle=" + accountHandle + ", status=" + accountStatus + ", error=" + errorStatusCode + " " + errorText + "}";
            }
        }

        public static class XmppErrorEvent {}

        public static class XmppLicensingErrorEvent {}

        /** The user's private XML document, as the server holds it. */
        public static class XmppPrivateStorageDataEvent {
            private final String data;

            public XmppPrivateStorageDataEvent(String data) { this.data = data; }

            public String getData() { return data; }
        }
    }

    public static final class XmppAccountJsonApiEvents {
        private XmppAccountJsonApiEvents() {}

        /** One account held by the cloud XMPP agent. */
        public static class XmppAccountState {
            private final int account, accountStatus;
            private final XmppAccountSettings accountSettings;

            public XmppAccountState(int account, XmppAccountSettings settings, int status) {
                this.account = account;
                accountSettings = settings;
                accountStatus = status;
            }

            public int getAccount() { return account; }
            public XmppAccountSettings getAccountSettings() { return accountSettings; }
            public int getAccountStatus() { return accountStatus; }
        }

        public static class XmppAccountStateEvent {
            private final List<XmppAccountState> xmppAccountStateList;

            public XmppAccountStateEvent(List<XmppAccountState> list) { xmppAccountStateList = list; }

            public List<XmppAccountState> getXmppAccountStateList() { return xmppAccountStateList; }
        }
    }
}
