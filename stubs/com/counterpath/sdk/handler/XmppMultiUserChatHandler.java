// Stand-in for the outside SIP/XMPP SDK: receives an XMPP account's multi-user chat events on the SDK's event thread.
package com.counterpath.sdk.handler;

import com.counterpath.sdk.XmppAccount;
import com.counterpath.sdk.XmppMultiUserChat;
import com.counterpath.sdk.pb.Xmppmultiuserchat.XmppMultiUserChatEvents;

public interface XmppMultiUserChatHandler {
    void onRoomBookmarksReceived(XmppMultiUserChat chat, XmppMultiUserChatEvents.RoomBookmarksReceivedEvent e);

    void onServiceAvailability(XmppMultiUserChat chat, XmppMultiUserChatEvents.ServiceAvailabilityEvent e);

    void onMultiUserChatConfigurationRequested(XmppMultiUserChat chat, XmppMultiUserChatEvents.MultiUserChatConfigurationRequestedEvent e);

    void onMultiUserChatRoomStateChanged(XmppMultiUserChat chat, XmppMultiUserChatEvents.MultiUserChatRoomStateChangedEvent e);

    void onMultiUserChatReady(XmppMultiUserChat chat, XmppMultiUserChatEvents.MultiUserChatReadyEvent e);

    void onSendMessageSuccess(XmppMultiUserChat chat, XmppMultiUserChatEvents.SendMessageSuccessEvent e);

    void onSendMessageFailure(XmppMultiUserChat chat, XmppMultiUserChatEvents.SendMessageFailureEvent e);

    void onMultiUserChatNewMessage(XmppMultiUserChat chat, XmppMultiUserChatEvents.MultiUserChatNewMessageEvent e);

    void onMultiUserChatError(XmppMultiUserChat chat, XmppMultiUserChatEvents.MultiUserChatErrorEvent e);

    void onMultiUserChatSubjectChanged(XmppMultiUserChat chat, XmppMultiUserChatEvents.MultiUserChatSubjectChangedEvent e);

    void onMultiUserChatInvitationReceived(XmppMultiUserChat chat, XmppMultiUserChatEvents.MultiUserChatInvitationReceivedEvent e);

    void onMultiUserChatInvitationDeclined(XmppMultiUserChat chat, XmppMultiUserChatEvents.MultiUserChatInvitationDeclinedEvent e);

    void onParticipantAdded(XmppMultiUserChat chat, XmppMultiUserChatEvents.ParticipantAddedEvent e);

    void onParticipantRemoved(XmppMultiUserChat chat, XmppMultiUserChatEvents.ParticipantRemovedEvent e);

    void onParticipantUpdated(XmppMultiUserChat chat, XmppMultiUserChatEvents.ParticipantUpdatedEvent e);

    void onParticipantSelfUpdated(XmppMultiUserChat chat, XmppMultiUserChatEvents.ParticipantSelfUpdatedEvent e);

    void onParticipantChatStateReceived(XmppMultiUserChat chat, XmppMultiUserChatEvents.ParticipantChatStateEvent e);

    void onMultiUserChatListRequested(XmppMultiUserChat chat, XmppMultiUserChatEvents.MultiUserChatListRequestedEvent e);

    void onLocalUserLeft(XmppMultiUserChat chat, XmppMultiUserChatEvents.LocalUserLeftEvent e);

    void onRoomListRetrieved(XmppAccount account, XmppMultiUserChatEvents.RoomListRetrievedEvent e);
}
