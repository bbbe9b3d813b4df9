// Stand-in for the outside SIP/XMPP SDK: receives the calls (conversations) of a SIP account on the SDK's event thread.
package com.counterpath.sdk.handler;

import com.counterpath.sdk.SipConversation;
import com.counterpath.sdk.pb.Conversation.ConversationEvents;

public interface SipConversationHandler {
    /** A call of the account began (placed or answered). */
    void onNewConversation(SipConversation conversation, ConversationEvents.NewConversationEvent e);

    void onConversationStateChanged(SipConversation conversation, ConversationEvents.ConversationStateChangedEvent e);

    void onConversationEnded(SipConversation conversation, ConversationEvents.ConversationEndedEvent e);

    void onTransferResponse(SipConversation conversation, ConversationEvents.TransferResponseEvent e);

    class SipConversationHandlerAdapter implements SipConversationHandler {
        @Override public void onNewConversation(SipConversation conversation, ConversationEvents.NewConversationEvent e) {}
        @Override public void onConversationStateChanged(SipConversation conversation, ConversationEvents.ConversationStateChangedEvent e) {}
        @Override public void onConversationEnded(SipConversation conversation, ConversationEvents.ConversationEndedEvent e) {}
        @Override public void onTransferResponse(SipConversation conversation, ConversationEvents.TransferResponseEvent e) {}
    }
}
