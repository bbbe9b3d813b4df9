// Stand-in for the outside SIP/XMPP SDK: receives an XMPP account's chat events on the SDK's event thread.
package com.counterpath.sdk.handler;

import com.counterpath.sdk.XmppChat;
import com.counterpath.sdk.pb.Xmppchat.XmppChatEvents;

public interface XmppChatHandler {
    void onNewChat(XmppChat chat, XmppChatEvents.NewChatEvent e);

    void onChatEnded(XmppChat chat, XmppChatEvents.ChatEndedEvent e);

    void onNewMessage(XmppChat chat, XmppChatEvents.NewMessageEvent e);

    void onIsComposingMessage(XmppChat chat, XmppChatEvents.IsComposingMessageEvent e);

    void onSendMessageSuccess(XmppChat chat, XmppChatEvents.SendMessageSuccessEvent e);

    void onSendMessageFailure(XmppChat chat, XmppChatEvents.SendMessageFailureEvent e);

    void onMessageDelivered(XmppChat chat, XmppChatEvents.MessageDeliveredEvent e);

    void onMessageDeliveryError(XmppChat chat, XmppChatEvents.MessageDeliveryErrorEvent e);

    void onMessageDisplayed(XmppChat chat, XmppChatEvents.MessageDisplayedEvent e);

    void onNotifyMessageDeliveredSuccess(XmppChat chat, XmppChatEvents.NotifyMessageDeliveredSuccessEvent e);

    void onNotifyMessageDisplayedSuccess(XmppChat chat, XmppChatEvents.NotifyMessageDisplayedSuccessEvent e);

    void onValidateChatHandleResult(XmppChat chat, XmppChatEvents.ValidateChatHandleResultEvent e);

    void onError(XmppChat chat, XmppChatEvents.ErrorEvent e);
}
