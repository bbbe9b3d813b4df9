/*
 * Receives the SDK's multi-user chat events for the rooms of ChatRoomApiImpl. Most callbacks do no
 * work on the SDK's calling thread: each wraps its event, and the chat or account where it is
 * passed, in a task and queues it on the api's imExecutorService. That way the handling runs on
 * the same executor as the api's own joins, leaves and sends. A few events are only logged and go
 * no further. applyXmppData is a helper for building room configuration forms, keyed by field
 * name.
 */
package com.lanvino.common.controller.im.chatroom

import com.lanvino.common.util.Log
import com.counterpath.sdk.XmppAccount
import com.counterpath.sdk.XmppMultiUserChat
import com.counterpath.sdk.handler.XmppMultiUserChatHandler
import com.counterpath.sdk.pb.Xmppmultiuserchat.XmppMultiUserChatEvents.*
import com.counterpath.sdk.pb.nano.Xmpp

class ChatRoomApiImplHandler(internal val api: ChatRoomApiImpl) : XmppMultiUserChatHandler {

    /**
     * Only logs, so the lock on this handler instance guards nothing else here.
     */
    @Synchronized
    override fun onRoomBookmarksReceived(
        chat: XmppMultiUserChat,
        evt: RoomBookmarksReceivedEvent
    ) {
        Log.d(api.TAG, "onRoomBookmarksReceived")
    }

    override fun onServiceAvailability(
        chat: XmppMultiUserChat,
        evt: ServiceAvailabilityEvent
    ) {
        // The event goes to the executor together with this handler, so the task reaches the api
        // through it.
        api.imExecutorService.execute(ServiceAvailabilityTask(this, evt, chat))
    }


    // Replaces any existing entry for the field with one holding the forced value or the field's default
    internal fun applyXmppData(fields: MutableMap<String, Xmpp.XmppDataFormField>, field : XmppDataFormConf, forcedValue: String?) {
        if(fields.containsKey(field.muc_name)) {
            fields.remove(field.muc_name)
        }
        // The new field takes its type and name from the configuration entry, so the map key
        // always equals the field's name.
        val formField = Xmpp.XmppDataFormField()
        formField.type = field.type.value
        formField.name = field.muc_name
        // values always holds exactly one element. With forcedValue null, the entry's defaultValue
        // is used, so a field is never left without a value.
        formField.values = arrayOf(forcedValue ?: field.defaultValue )
        fields.put(formField.name, formField)
    }

    override fun onMultiUserChatConfigurationRequested(chat: XmppMultiUserChat,
                                                       evt: MultiUserChatConfigurationRequestedEvent
                                                      ) {
        // The chat and the SDK's configuration request are handed on together, so the task can
        // answer on the same chat.
        api.imExecutorService.execute(ChatRoomApiImplMultiUserChatConfigurationRequestedRunnable(this, chat, evt))
    }

    override fun onMultiUserChatRoomStateChanged(
        chat: XmppMultiUserChat,
        msg: MultiUserChatRoomStateChangedEvent
    ) {
     api.imExecutorService.execute(MultiUserChatRoomStateChangedTask(this, msg, chat))
    }

    override fun onRoomListRetrieved(account: XmppAccount, msg: RoomListRetrievedEvent) {
        api.imExecutorService.execute(RoomListRetrievedTask(this, account, msg))
    }

    override fun onMultiUserChatReady(chat: XmppMultiUserChat, msg: MultiUserChatReadyEvent) {
        api.imExecutorService.execute(ChatRoomReadyTask(this, msg, chat))
    }

    override fun onSendMessageSuccess(
        chat: XmppMultiUserChat?,
        evt: SendMessageSuccessEvent
    ) {
        // The chat may be null for send results, so only the event is passed on.
        api.imExecutorService.execute(SendMessageSuccessTask(this, evt))
    }

    override fun onSendMessageFailure(
        chat: XmppMultiUserChat?,
        evt: SendMessageFailureEvent
    ) {
        api.imExecutorService.execute(SendMessageFailureTask(this, evt))
    }

    override fun onMultiUserChatNewMessage(
        chat: XmppMultiUserChat,
        msg: MultiUserChatNewMessageEvent
    ) {
        // The logged time is in milliseconds, from whole seconds plus the millisecond part. For
        // example, timestamp 12 and millisecond 345 give 12345.
        Log.d(api.TAG, "onMultiUserChatNewMessage: message received: " + msg.messageId + " time "
                + (msg.timestamp * 1000 + msg.millisecond)
        )
        api.imExecutorService.execute(ChatRoomNewMessageTask(this, msg, chat))
    }

    override fun onMultiUserChatError(chat: XmppMultiUserChat, msg: MultiUserChatErrorEvent) {

        // The error is logged at once on the SDK's thread, before its handling is queued.
        Log.e(api.TAG, "On onMultiUserChatError " + msg.error)
        api.imExecutorService.execute(ChatRoomApiImplMultiUserChatErrorRunnable(this, chat, msg))
    }

    override fun onMultiUserChatInvitationReceived(
        chat: XmppMultiUserChat,
        msg: MultiUserChatInvitationReceivedEvent
    ) {
        api.imExecutorService.execute(ChatRoomInvitationReceivedTask(this, chat, msg))
    }

    override fun onParticipantAdded(chat: XmppMultiUserChat, msg: ParticipantAddedEvent) {
        api.imExecutorService.execute(ParticipantAddedTask(this, msg, chat))

    }

    override fun onParticipantRemoved(chat: XmppMultiUserChat, msg: ParticipantRemovedEvent) {
        api.imExecutorService.execute(ParticipantRemovedTask(this, msg, chat))
    }

    override fun onParticipantUpdated(
        chat: XmppMultiUserChat?,
        msg: ParticipantUpdatedEvent
    ) {
        // Participant updates are only logged, so affiliation or role changes are not queued for
        // handling here.
        Log.d(api.TAG, "onParticipantUpdated " + msg.nickname + " aff: " + msg.state.affiliation + " role: " + msg.state.role)
    }

    override fun onMultiUserChatListRequested(chat: XmppMultiUserChat, args: MultiUserChatListRequestedEvent) {
        api.imExecutorService.execute(ChatRoomListRequestedTask(this, args, chat))
    }

    override fun onLocalUserLeft(chat: XmppMultiUserChat, msg: LocalUserLeftEvent) {
        api.imExecutorService.execute(ChatRoomApiImplLocalUserLeftRunnable(this, msg, chat))
    }

    override fun onMultiUserChatSubjectChanged(
        chat: XmppMultiUserChat,
        msg: MultiUserChatSubjectChangedEvent
    ) {
        api.imExecutorService.execute(MultiUserChatSubjectChangedTask(this, msg, chat))
    }

    override fun onMultiUserChatInvitationDeclined(
        chat: XmppMultiUserChat?,
        msg: MultiUserChatInvitationDeclinedEvent?
    ) {
        // Declined invitations are only logged; both arguments may be null.
        Log.d(api.TAG, "onMultiUserChatInvitationDeclined")
    }

    override fun onParticipantSelfUpdated(
        chat: XmppMultiUserChat?,
        msg: ParticipantSelfUpdatedEvent?
    ) {
        Log.d(api.TAG, "onParticipantSelfUpdated")
    }

    override fun onParticipantChatStateReceived(
        chat: XmppMultiUserChat?,
        msg: ParticipantChatStateEvent?
    ) {
        Log.d(api.TAG, "onParticipantChatStateReceived")
    }
}
