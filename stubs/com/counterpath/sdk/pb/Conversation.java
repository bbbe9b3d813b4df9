// Stand-in for the outside SIP/XMPP SDK: its conversation (call) settings message.
package com.counterpath.sdk.pb;

public final class Conversation {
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
}
