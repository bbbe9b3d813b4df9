// Stand-in for the outside SIP/XMPP SDK: its presence status update as a plain (nano) message.
package com.counterpath.sdk.pb.nano;

public final class Presence {
    private Presence() {}

    public static class StatusUpdate {
        public String note = "";
    }
}
