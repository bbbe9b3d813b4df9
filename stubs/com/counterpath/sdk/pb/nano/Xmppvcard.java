// Stand-in for the outside SIP/XMPP SDK: the plain (nano) form of a vCard's extension fields.
package com.counterpath.sdk.pb.nano;

public final class Xmppvcard {
    private Xmppvcard() {}

    public static class XmppVCardDetail {
        public String cpsoftphone = "";
    }
}
