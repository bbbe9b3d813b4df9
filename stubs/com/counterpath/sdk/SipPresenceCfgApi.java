// Stand-in for the outside SIP/XMPP SDK: a phone's presence configuration.
package com.counterpath.sdk;

public class SipPresenceCfgApi {
    private SipPresenceCfgApi() {}

    public static SipPresenceCfgApi get(SipPhone phone) {
        return phone.api(SipPresenceCfgApi.class, SipPresenceCfgApi::new);
    }

    /** The presence model (1: the server's presence list); the stand-in's presence server has only one. */
    public void setSipPresenceModel(int model) {}
}
