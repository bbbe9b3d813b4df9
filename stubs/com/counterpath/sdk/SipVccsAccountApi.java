// Stand-in for the outside SIP/XMPP SDK: conference bridge (VCCS) accounts and the reading of conference links.
package com.counterpath.sdk;

import android.net.Uri;

import java.util.List;

public class SipVccsAccountApi {
    private SipVccsAccountApi() {}

    public static SipVccsAccountApi get(SipPhone phone) {
        return phone.api(SipVccsAccountApi.class, SipVccsAccountApi::new);
    }

    /** An account on the bridge at url (its web socket address), in the group, known by the token (login name). */
    public SipVccsAccount newAccount(String url, String group, String token, String password, String displayName, String xmppUsername) {
        return new SipVccsAccount(url, group, token, password, displayName, xmppUsername);
    }

    /**
     * Reads a conference link of the form http(s)://server[:port]/group/code; null when the link
     * has another form.
     */
    public CrackVCCSURLResult crackVCCSURL(String url) {
        Uri uri = Uri.parse(url.trim());
        List<String> path = uri.getPathSegments();
        if (!("https".equalsIgnoreCase(uri.getScheme()) || "http".equalsIgnoreCase(uri.getScheme()))
                || uri.getHost() == null || uri.getHost().isEmpty() || path.size() != 2) {
            return null;
        }
        return new CrackVCCSURLResult(uri.getHost(), Math.max(uri.getPort(), 0), path.get(0), path.get(1));
    }

    /** The parts of a conference link; the port is 0 when the link names none. */
    public static class CrackVCCSURLResult {
        private final String serverName, groupName, subscriptionCode;
        private final int portNumber;

        CrackVCCSURLResult(String serverName, int portNumber, String groupName, String subscriptionCode) {
            this.serverName = serverName;
            this.portNumber = portNumber;
            this.groupName = groupName;
            this.subscriptionCode = subscriptionCode;
        }

        public String getServerName() { return serverName; }
        public int getPortNumber() { return portNumber; }
        public String getGroupName() { return groupName; }
        public String getSubscriptionCode() { return subscriptionCode; }
    }
}
