// Stand-in for the outside SIP/XMPP SDK: one SIP instant message, sent or received.
package com.counterpath.sdk;

public class SipInstantMessage {
    private final SipInstantMessageApi api;
    private final int handle = Events.nextHandle();

    SipInstantMessage(SipInstantMessageApi api) {
        this.api = api;
    }

    public SipInstantMessageApi getApi() { return api; }

    /** The message's id, unique in the process. */
    public int handle() { return handle; }

    /** Answers an incoming message with 200 OK. */
    public void acceptIncoming() {}
}
