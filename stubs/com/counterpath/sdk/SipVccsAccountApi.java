// Stand-in for the outside SIP/XMPP SDK: conference bridge (VCCS) accounts; the stand-in holds no conferences or media.
package com.counterpath.sdk;

public class SipVccsAccountApi {
    private SipVccsAccountApi() {}

    /** The parts of a conference link. */
    public static class CrackVCCSURLResult {}
}
