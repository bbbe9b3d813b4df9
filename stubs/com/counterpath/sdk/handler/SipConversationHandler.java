// Stand-in for the outside SIP/XMPP SDK: receives a SIP account's call events on the SDK's event thread.
package com.counterpath.sdk.handler;

import com.counterpath.sdk.SipConversation;
import com.counterpath.sdk.pb.Conversation.ConversationEvents;

public interface SipConversationHandler {
    void onConversationStateChanged(SipConversation conversation, ConversationEvents.ConversationStateChangedEvent e);

    void onConversationEnded(SipConversation conversation, ConversationEvents.ConversationEndedEvent e);

    void onTransferResponse(SipConversation conversation, ConversationEvents.TransferResponseEvent e);
}
