// Stand-in for the outside SIP/XMPP SDK: receives the calls (conversations) of a SIP account on the SDK's event thread.
package com.counterpath.sdk.handler;

import com.counterpath.sdk.SipConversationApi;

public interface SipConversationHandler {
    /** A call of the account began (placed or answered). */
    void onNewConversation(SipConversationApi api, int conversation);

    void onConversationEnded(SipConversationApi api, int conversation);
}
