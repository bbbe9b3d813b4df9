// Stand-in for the outside SIP/XMPP SDK: its XMPP data form (XEP-0004) as plain (nano) messages.
package com.counterpath.sdk.pb.nano;

public final class Xmpp {
    private Xmpp() {}

    public static class XmppDataForm {
        public XmppDataFormField[] fields = new XmppDataFormField[0];
    }

    public static class XmppDataFormField {
        public int type;
        public String name = "", label = "";
        public String[] values = new String[0];
        public boolean required;
    }
}
