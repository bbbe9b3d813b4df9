package com.lanvino.common.controller.im.chatroom

import com.lanvino.common.util.Log
import com.counterpath.sdk.XmppAccount
import com.counterpath.sdk.XmppMultiUserChat
import com.counterpath.sdk.handler.XmppMultiUserChatHandler
import com.counterpath.sdk.pb.Xmppmultiuserchat.XmppMultiUserChatEvents.*
import com.counterpath.sdk.pb.nano.Xmpp

/**
 * Receives SDK multi-user chat callbacks and hands almost every event to the owner's IM executor
 * as a task, so the handling runs off the callback thread.
 */
class ChatRoomApiImplHandler(private val owner: ChatRoomApiImpl) : XmppMultiUserChatHandler {

    /**
     * Only this callback is synchronized, and it only logs.
     */
    @Synchronized
    override fun onRoomBookmarksReceived(
        chat: XmppMultiUserChat,
        evt: RoomBookmarksReceivedEvent
    ) {
        Log.d(owner.TAG, "onRoomBookmarksReceived")
    }

    override fun onServiceAvailability(
        chat: XmppMultiUserChat,
        evt: ServiceAvailabilityEvent
    ) {
        // Each event becomes its own task on the executor, which receives them in callback order.
        owner.imExecutorService.execute(ServiceAvailabilityTask(this, evt, chat))
    }


    // Replaces any existing entry for the field with one holding the forced value or the field's default
    internal fun applyXmppData(fields: MutableMap<String, Xmpp.XmppDataFormField>, field : XmppDataFormConf, forcedValue: String?) {
        if(fields.containsKey(field.name)) {
            fields.remove(field.name)
        }
        // Builds a new form field each time rather than editing the removed one, so no value from
        // an earlier entry carries over.
        val formField = Xmpp.XmppDataFormField()
        formField.type = field.type.value
        formField.name = field.muc_name
        // A null forced value falls back to the field's default, and the field always ends up with
        // exactly one value.
        formField.values = arrayOf(forcedValue ?: field.defaultValue )
        // The new entry is keyed by the MUC field name, which is also the name written into the
        // form field.
        fields.put(formField.name, formField)
    }

    override fun onMultiUserChatConfigurationRequested(chat: XmppMultiUserChat,
                                                       evt: MultiUserChatConfigurationRequestedEvent
                                                      ) {
        owner.imExecutorService.execute(MultiUserChatConfigurationRequestedTask(this, chat, evt))
    }

    override fun onMultiUserChatRoomStateChanged(
        chat: XmppMultiUserChat,
        msg: MultiUserChatRoomStateChangedEvent
    ) {
     owner.imExecutorService.execute(MultiUserChatRoomStateChangedTask(this, msg, chat))
    }

    override fun onRoomListRetrieved(account: XmppAccount, msg: RoomListRetrievedEvent) {
        owner.imExecutorService.execute(RoomListRetrievedTask(this, account, msg))
    }

    override fun onMultiUserChatReady(chat: XmppMultiUserChat, msg: MultiUserChatReadyEvent) {
        owner.imExecutorService.execute(MultiUserChatReadyTask(this, msg, chat))
    }

    override fun onSendMessageSuccess(
        chat: XmppMultiUserChat?,
        evt: SendMessageSuccessEvent
    ) {
        // The chat may be null here, so only the event is passed on.
        owner.imExecutorService.execute(SendMessageSuccessTask(this, evt))
    }

    override fun onSendMessageFailure(
        chat: XmppMultiUserChat?,
        evt: SendMessageFailureEvent
    ) {
        owner.imExecutorService.execute(SendMessageFailureTask(this, evt))
    }

    override fun onMultiUserChatNewMessage(
        chat: XmppMultiUserChat,
        msg: MultiUserChatNewMessageEvent
    ) {
        // Timestamp is in seconds and millisecond is the sub-second part, so timestamp 12 with
        // millisecond 345 logs 12345.
        Log.d(owner.TAG, "onMultiUserChatNewMessage: message received: " + msg.messageId + " time "
                + (msg.timestamp * 1000 + msg.millisecond)
        )
        owner.imExecutorService.execute(MultiUserChatNewMessageTask(this, msg, chat))
    }

    override fun onMultiUserChatError(chat: XmppMultiUserChat, msg: MultiUserChatErrorEvent) {

        // Errors are logged at error level before being queued, so they show in the log even if
        // the task has not run yet.
        Log.e(owner.TAG, "On onMultiUserChatError " + msg.error)
        owner.imExecutorService.execute(MultiUserChatErrorTask(this, chat, msg))
    }

    override fun onMultiUserChatInvitationReceived(
        chat: XmppMultiUserChat,
        msg: MultiUserChatInvitationReceivedEvent
    ) {
        owner.imExecutorService.execute(MultiUserChatInvitationReceivedTask(this, chat, msg))
    }

    override fun onParticipantAdded(chat: XmppMultiUserChat, msg: ParticipantAddedEvent) {
        owner.imExecutorService.execute(ParticipantAddedTask(this, msg, chat))

    }

    override fun onParticipantRemoved(chat: XmppMultiUserChat, msg: ParticipantRemovedEvent) {
        owner.imExecutorService.execute(ParticipantRemovedTask(this, msg, chat))
    }

    override fun onParticipantUpdated(
        chat: XmppMultiUserChat?,
        msg: ParticipantUpdatedEvent
    ) {
        // Participant updates are only logged and never reach the executor.
        Log.d(owner.TAG, "onParticipantUpdated " + msg.nickname + " aff: " + msg.state.affiliation + " role: " + msg.state.role)
    }

    override fun onMultiUserChatListRequested(chat: XmppMultiUserChat, args: MultiUserChatListRequestedEvent) {
        owner.imExecutorService.execute(MultiUserChatListRequestedTask(this, args, chat))
    }

    override fun onLocalUserLeft(chat: XmppMultiUserChat, msg: LocalUserLeftEvent) {
        owner.imExecutorService.execute(LocalUserLeftTask(this, msg, chat))
    }

    override fun onMultiUserChatSubjectChanged(
        chat: XmppMultiUserChat,
        msg: MultiUserChatSubjectChangedEvent
    ) {
        owner.imExecutorService.execute(MultiUserChatSubjectChangedTask(this, msg, chat))
    }

    override fun onMultiUserChatInvitationDeclined(
        chat: XmppMultiUserChat?,
        msg: MultiUserChatInvitationDeclinedEvent?
    ) {
        // Declined invitations, self updates and chat states are only logged.
        Log.d(owner.TAG, "onMultiUserChatInvitationDeclined")
    }

    override fun onParticipantSelfUpdated(
        chat: XmppMultiUserChat?,
        msg: ParticipantSelfUpdatedEvent?
    ) {
        Log.d(owner.TAG, "onParticipantSelfUpdated")
    }

    override fun onParticipantChatStateReceived(
        chat: XmppMultiUserChat?,
        msg: ParticipantChatStateEvent?
    ) {
        Log.d(owner.TAG, "onParticipantChatStateReceived")
    }
}
