/*
 * Creates, joins and tracks multi-user chat rooms for ad-hoc group conversations and collaboration
 * chats, storing their conversations and messages through ImData and reporting room status through
 * ChatApi. Rooms are kept in chats by room JID; each holds its SDK chat object, occupants,
 * composers and the invitations that wait until the room is ready. A room's life runs from join,
 * which adds it to chats, through onMultiUserChatReady, which marks it active and sends the queued
 * invitations, to onLocalUserLeft, which removes it. A sent message is tracked from its SDK handle
 * to a PENDING external id, and then to the server's message id, whose echo from the room is then
 * dropped.
 */
package com.lanvino.common.controller.im.xmppgroup

import com.lanvino.common.controller.Controllers
import com.lanvino.common.controller.im.BuddyKeyUtils
import com.lanvino.common.controller.im.ChatApi
import com.lanvino.common.controller.im.ImData
import com.lanvino.common.controller.im.chatroom.getUserAtDomain
import com.lanvino.common.controller.im.storiodb.entities.ImConversationData
import com.lanvino.common.controller.im.storiodb.entities.InstantMessageData
import com.lanvino.common.util.Log
import com.lanvino.common.util.im.Participant
import com.lanvino.common.util.im.ParticipantsSet
import com.counterpath.sdk.XmppAccount
import com.counterpath.sdk.XmppApiMultiUserChat
import com.counterpath.sdk.XmppMultiUserChat
import com.counterpath.sdk.handler.XmppMultiUserChatHandler
import com.counterpath.sdk.pb.Xmppmultiuserchat.XmppMultiUserChatEvents
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ScheduledExecutorService

/**
 * Ad-hoc XMPP group chats (conversation type 11) and collaboration chats (type 14) over multi-user
 * chat rooms, used while persistent chat rooms are off. A conversation's remote key is its room's
 * JID. SDK events are handled on the IM executor.
 */
class XmppGroupChatApi(private val chatApi: ChatApi, private val executor: ScheduledExecutorService) : XmppMultiUserChatHandler {

    /** A joined (or joining) room; [occupants] are the nicknames present, [typing] those composing. */
    private class GroupChat(val chat: XmppMultiUserChat, val account: XmppAccount, val roomJid: String, val type: Int,
                            val collab: CollabChatInfo? = null) {
        /**
         * Set only by onMultiUserChatReady and never set back to false; a room that ends is
         * removed from chats instead.
         */
        @Volatile var active = false
        /**
         * isParticipantActive looks up a participant's remote address here, next to the nicknames
         * and our own user@domain.
         */
        val occupants: MutableSet<String> = ConcurrentHashMap.newKeySet()
        val typing: MutableSet<String> = ConcurrentHashMap.newKeySet()
        /** Participants to invite once the room is ready. */
        val toInvite = ParticipantsSet()
    }

    /**
     * Keyed by room JID, which is also the stored conversation's remote key; an entry lasts from
     * join until the local user leaves or the account is cleared.
     */
    private val chats = ConcurrentHashMap<String, GroupChat>()
    /** The conference service of each account (user@domain), as the server announced it. */
    private val services = ConcurrentHashMap<String, String>()
    /** SDK handles of messages sent and not yet confirmed, and the ids of confirmed ones whose echo is still to come. */
    private val pendingHandles = ConcurrentHashMap<Int, String>()
    /**
     * An id is added on send success and removed when the room echoes the message; an echo that
     * never arrives leaves its id here until destroy.
     */
    private val sentIds: MutableSet<String> = ConcurrentHashMap.newKeySet()

    private val imData: ImData
        get() = Controllers.get().im.imData

    fun startNewConversation(participants: ParticipantsSet, account: XmppAccount) {
        val service = services[account.getUserAtDomain()]
        // Without a conference service announced through onServiceAvailability no room can be
        // named, so nothing is stored or joined.
        if (service == null) {
            Log.w(TAG, "startNewConversation: no conference service for ${account.getUserAtDomain()}")
            return
        }
        // A random UUID as the room name yields a new room on the account's service, in the form
        // <uuid>@<service>.
        val roomJid = "${UUID.randomUUID()}@$service"
        val conversation = ImConversationData.ImConversationDataBuilder()
                .setAccountId(account.getUserAtDomain())
                .setDisplayName("")
                .setModTime(System.currentTimeMillis())
                .setType(11)
                .setParticipants(participants.getSerializedParticipantKeys())
                .setRemoteKey(roomJid)
                .createImConversationData()
        // Stored before the join, so onMultiUserChatReady finds the conversation through
        // conversationOf when it adds the joined note and sends the invitations.
        imData.addConversation(conversation)
        val group = join(account, roomJid, 11, "", null)
        // The room is not ready right after join, so the participants are queued and not invited
        // yet.
        group.toInvite.addAll(participants)
    }

    /** Sends to the group conversation with [remoteKey]; a group not stored yet drops the message. */
    fun sendMessage(participants: ParticipantsSet, remoteKey: String, message: String) {
        // Ad-hoc type 11 is tried first, then collaboration type 14, for the same remote key.
        val conversation = imData.getConversationByRemoteKeyAndType(remoteKey, 11)
                ?: imData.getConversationByRemoteKeyAndType(remoteKey, 14)
        if (conversation == null) {
            Log.w(TAG, "sendMessage: no group conversation for ${participants.size} participants")
            return
        }
        sendMessage(conversation, message)
    }

    /** Stores the message as pending and sends it; with the room not joined it is stored as failed (3). */
    fun sendMessage(conversation: ImConversationData, message: String) {
        val group = chats[conversation.remoteKey]
        val now = System.currentTimeMillis()
        val builder = InstantMessageData.InstantMessageDataBuilder()
                .setConversationId(conversation.id ?: -1L)
                .setRemoteAddress(conversation.remoteKey)
                .setMessage(message)
                .setTime(now)
                .setModTime(now)
        // The message is still stored, so it can be shown as failed; its random external id ties
        // it to no SDK handle.
        if (group == null || !group.active) {
            Log.w(TAG, "sendMessage: room not joined ${conversation.remoteKey}")
            imData.addMessage(builder.setStatus(3).setExternalId(UUID.randomUUID().toString()).createInstantMessageData())
            return
        }
        // The int handle from the SDK becomes the external id PENDING-<handle>; for example,
        // handle 7 gives PENDING-7, which the send success and failure callbacks look up later.
        val handle = group.chat.sendMessage(message)
        val externalId = "PENDING-$handle"
        pendingHandles[handle] = externalId
        // Status 1 marks the message as waiting for the server's confirmation.
        imData.addMessage(builder.setStatus(1).setExternalId(externalId).createInstantMessageData())
    }

    fun isGroupChatCapable(buddyKey: String): Boolean {
        val account = BuddyKeyUtils.getAccountFromNewBuddyKey(buddyKey)
        // Only the buddy key's account part counts: it needs an announced conference service, and
        // the remote address is not looked at.
        return account != null && services.containsKey(account)
    }

    fun isGroupChatActive(conversationId: Long): Boolean = groupOf(conversationId)?.active ?: false

    /** Invites the participants and adds them to the stored conversation. */
    fun addParticipants(conversationId: Long?, participants: ParticipantsSet) {
        // A null id, an id with no stored conversation, or a room not in chats changes nothing.
        val conversation = conversationId?.let { imData.getConversationById(it) } ?: return
        val group = chats[conversation.remoteKey] ?: return
        val all = ParticipantsSet(conversation.participants)
        all.addAll(participants)
        conversation.participants = all.getSerializedParticipantKeys()
        imData.updateConversation(conversation)
        // Before the room is ready, the new participants are queued and invited by
        // onMultiUserChatReady.
        if (group.active) invite(group, conversation, participants) else group.toInvite.addAll(participants)
    }

    fun isParticipantActive(conversationId: Long?, participant: Participant): Boolean {
        val group = conversationId?.let { groupOf(it) } ?: return false
        // A room that is not active reports nobody as active, even occupants already seen while
        // joining.
        return group.active && group.occupants.contains(participant.remoteAddress)
    }

    fun isTyping(conversationId: Long?): Boolean {
        val group = conversationId?.let { groupOf(it) } ?: return false
        // True while at least one occupant's last chat state was composing.
        return group.typing.isNotEmpty()
    }

    /**
     * Joins the collaboration's room with the password, storing its conversation (type 14) if new;
     * emits the conversation id.
     */
    fun initCollabChat(roomId: String, userName: String, password: String, account: XmppAccount): Single<Long> {
        // Runs on the executor once subscribed, so it is ordered with the SDK callbacks queued
        // through post.
        return Single.fromCallable {
            val service = services[account.getUserAtDomain()]
            val roomJid = if (roomId.contains('@') || service == null) roomId else "$roomId@$service"
            // An existing collaboration conversation for the JID is reused, so a rejoin stores no
            // second one.
            val conversation = imData.getConversationByRemoteKeyAndType(roomJid, 14)
                    ?: ImConversationData.ImConversationDataBuilder()
                            .setAccountId(account.getUserAtDomain())
                            .setDisplayName(userName)
                            .setModTime(System.currentTimeMillis())
                            .setType(14)
                            .setParticipants("")
                            .setRemoteKey(roomJid)
                            .createImConversationData()
                            .also { imData.addConversation(it) }
            val existing = chats[roomJid]
            // An active room is kept as it is, and only the conversation id is returned.
            if (existing?.active != true) {
                // A join still pending or refused is left first, so no second chat object stays in the room.
                existing?.chat?.leave("")
                join(account, roomJid, 14, password, CollabChatInfo(roomJid, userName, password, account))
            }
            // -1 when the stored conversation has no id.
            conversation.id ?: -1L
        }.subscribeOn(Schedulers.from(executor))
    }

    fun leaveGroupChat(roomId: String) {
        // Only asks the SDK to leave; the room stays in chats until onLocalUserLeft arrives.
        chats[roomId]?.chat?.leave("")
    }

    fun clearCacheForAccount(account: XmppAccount) {
        services.remove(account.getUserAtDomain())
        // ConcurrentHashMap allows removal during iteration; each room removed is reported closed
        // through ChatApi.
        for ((jid, group) in chats) {
            if (group.account == account) {
                chats.remove(jid)
                chatApi.fireOnRoomStatusChange(jid, false)
            }
        }
    }

    fun destroy() {
        // Forgets local state only: no room is left through the SDK and no status change is fired.
        chats.clear()
        services.clear()
        pendingHandles.clear()
        sentIds.clear()
    }

    private fun join(account: XmppAccount, roomJid: String, type: Int, password: String, collab: CollabChatInfo?): GroupChat {
        // Each join uses a new SDK chat object and replaces any earlier entry for the JID, so
        // later events of the replaced object find no group.
        val chat = XmppApiMultiUserChat.get(account).newMultiUserChat()
        val group = GroupChat(chat, account, roomJid, type, collab)
        chats[roomJid] = group
        // Collaboration rooms join under the collaboration user name, and others under
        // user@domain, the same value onMultiUserChatReady adds to occupants.
        chat.join(roomJid, collab?.username ?: account.getUserAtDomain(), password)
        return group
    }

    private fun groupOf(conversationId: Long): GroupChat? =
            imData.getConversationById(conversationId)?.let { chats[it.remoteKey] }

    private fun groupOf(chat: XmppMultiUserChat): GroupChat? = chats.values.firstOrNull { it.chat === chat }

    /**
     * Looks up by JID and by this room's type, so an ad-hoc room never picks up a collaboration
     * conversation that has the same key.
     */
    private fun conversationOf(group: GroupChat): ImConversationData? =
            imData.getConversationByRemoteKeyAndType(group.roomJid, group.type)

    private fun invite(group: GroupChat, conversation: ImConversationData, participants: Collection<Participant>) {
        for (participant in participants) {
            // Participants without a remote address are skipped; each one invited gets an invited
            // note in the conversation.
            val jid = participant.remoteAddress ?: continue
            group.chat.invite(jid, "")
            addLocalNote(conversation, ChatApi.PARTICIPANT_LOCAL_INVITED_EVENT_ID, jid)
        }
    }

    /** A local note (status 20) such as "JOINED|alice@example.com" (see ImHelper.formatLocalMessage). */
    private fun addLocalNote(conversation: ImConversationData, event: String, who: String) {
        val now = System.currentTimeMillis()
        imData.addMessage(InstantMessageData.InstantMessageDataBuilder()
                .setConversationId(conversation.id ?: -1L)
                .setRemoteAddress(who)
                .setStatus(20)
                .setMessage(if (who.isEmpty()) event else event + ChatApi.LOCAL_MESSAGE_SEPARATOR + who)
                .setExternalId(UUID.randomUUID().toString())
                .setTime(now)
                .setModTime(now)
                .createInstantMessageData())
    }

    private fun post(task: () -> Unit) {
        // The SDK callback returns before the task runs on the executor.
        executor.execute { task() }
    }

    override fun onServiceAvailability(chat: XmppMultiUserChat, e: XmppMultiUserChatEvents.ServiceAvailabilityEvent) = post {
        val account = chat.api.account.getUserAtDomain()
        // When a service goes away it is forgotten, so startNewConversation and isGroupChatCapable
        // fail for the account until the service is announced again.
        if (e.available) services[account] = e.service else services.remove(account)
    }

    /** Rooms made here keep the service's default configuration. */
    override fun onMultiUserChatConfigurationRequested(chat: XmppMultiUserChat, e: XmppMultiUserChatEvents.MultiUserChatConfigurationRequestedEvent) {
        // Runs on the SDK's thread without post, and sends the requested form back unchanged.
        chat.setConfigurations(e.xmppDataForm)
    }

    override fun onMultiUserChatReady(chat: XmppMultiUserChat, e: XmppMultiUserChatEvents.MultiUserChatReadyEvent) = post {
        // A ready event for a chat object no longer in chats is ignored.
        val group = groupOf(chat) ?: return@post
        group.active = true
        group.occupants.add(chat.api.account.getUserAtDomain())
        chatApi.fireOnRoomStatusChange(group.roomJid, true)
        val conversation = conversationOf(group) ?: return@post
        addLocalNote(conversation, ChatApi.PARTICIPANT_LOCAL_JOINED_EVENT_ID, "")
        // The queue is copied and cleared before inviting, so a participant queued once is invited
        // once.
        val toInvite = group.toInvite.toList()
        group.toInvite.clear()
        invite(group, conversation, toInvite)
    }

    override fun onSendMessageSuccess(chat: XmppMultiUserChat, e: XmppMultiUserChatEvents.SendMessageSuccessEvent) = post {
        // The event's message field is matched against the handles recorded by sendMessage; an
        // unknown handle is ignored.
        val externalId = pendingHandles.remove(e.message) ?: return@post
        // The server id is recorded so that onMultiUserChatNewMessage skips the room's echo of
        // this message.
        sentIds.add(e.messageId)
        imData.getMessageByExternalId(externalId)?.let {
            // Status 2 is sent; the external id changes from PENDING-<handle> to the server id,
            // which the echo also carries.
            it.status = 2
            it.externalId = e.messageId
            imData.updateMessage(it)
        }
    }

    override fun onSendMessageFailure(chat: XmppMultiUserChat, e: XmppMultiUserChatEvents.SendMessageFailureEvent) = post {
        val externalId = pendingHandles.remove(e.message) ?: return@post
        imData.getMessageByExternalId(externalId)?.let {
            // Status 3 is failed; the PENDING external id stays on the message.
            it.status = 3
            imData.updateMessage(it)
        }
    }

    /** Stores the others' messages as unread (10); the room's echo of our own is skipped. */
    override fun onMultiUserChatNewMessage(chat: XmppMultiUserChat, e: XmppMultiUserChatEvents.MultiUserChatNewMessageEvent) = post {
        // Our own echo is dropped once and its id forgotten, so a later message with the same id
        // is stored.
        if (sentIds.remove(e.messageId)) return@post
        val group = groupOf(chat) ?: return@post
        val conversation = conversationOf(group) ?: return@post
        // Seconds and milliseconds become epoch milliseconds: timestamp 1700 with millisecond 250
        // gives 1700250.
        val time = e.timestamp * 1000 + e.millisecond
        imData.addMessage(InstantMessageData.InstantMessageDataBuilder()
                .setConversationId(conversation.id ?: -1L)
                .setRemoteAddress(e.nickname)
                .setStatus(10)
                .setMessage(e.plain)
                .setExternalId(e.messageId)
                .setTime(time)
                .setModTime(time)
                .createInstantMessageData())
    }

    override fun onMultiUserChatError(chat: XmppMultiUserChat, e: XmppMultiUserChatEvents.MultiUserChatErrorEvent) {
        Log.w(TAG, "onMultiUserChatError: ${e.type} ${e.error}")
    }

    /** An invitation to an ad-hoc group is accepted by joining it. */
    override fun onMultiUserChatInvitationReceived(chat: XmppMultiUserChat, e: XmppMultiUserChatEvents.MultiUserChatInvitationReceivedEvent) = post {
        // An invitation to a room already in chats, joined or still joining, is ignored.
        if (chats.containsKey(e.room)) return@post
        val account = chat.api.account
        val accountId = account.getUserAtDomain()
        // A conversation is created only if none exists, with the inviter's buddy key as its one
        // participant; an existing one is left unchanged.
        if (imData.getConversationByRemoteKeyAndType(e.room, 11) == null) {
            imData.addConversation(ImConversationData.ImConversationDataBuilder()
                    .setAccountId(accountId)
                    .setDisplayName("")
                    .setModTime(System.currentTimeMillis())
                    .setType(11)
                    .setParticipants(BuddyKeyUtils.getNewBuddyKey(Participant.EParticipantType.XMPP, accountId, e.jid))
                    .setRemoteKey(e.room)
                    .createImConversationData())
        }
        // Joined without a password and tracked as ad-hoc type 11.
        join(account, e.room, 11, "", null)
    }

    override fun onParticipantAdded(chat: XmppMultiUserChat, e: XmppMultiUserChatEvents.ParticipantAddedEvent) = post {
        val group = groupOf(chat) ?: return@post
        // Each arrival is added to occupants and noted in the conversation.
        group.occupants.add(e.nickname)
        conversationOf(group)?.let { addLocalNote(it, ChatApi.PARTICIPANT_JOINED_EVENT_ID, e.nickname) }
    }

    override fun onParticipantRemoved(chat: XmppMultiUserChat, e: XmppMultiUserChatEvents.ParticipantRemovedEvent) = post {
        val group = groupOf(chat) ?: return@post
        group.occupants.remove(e.nickname)
        // A leaving occupant no longer counts toward isTyping.
        group.typing.remove(e.nickname)
        conversationOf(group)?.let { addLocalNote(it, ChatApi.PARTICIPANT_LEFT_EVENT_ID, e.nickname) }
    }

    /** Chat state 2 is composing; any other state ends it. */
    override fun onParticipantChatStateReceived(chat: XmppMultiUserChat, e: XmppMultiUserChatEvents.ParticipantChatStateEvent) = post {
        val group = groupOf(chat) ?: return@post
        // Any state other than 2 removes the nickname, so a paused or gone state ends typing.
        if (e.state == 2) group.typing.add(e.nickname) else group.typing.remove(e.nickname)
        // ImData learns only whether anyone in the room is still composing, not who.
        conversationOf(group)?.id?.let { imData.onComposing(it, group.typing.isNotEmpty()) }
    }

    override fun onLocalUserLeft(chat: XmppMultiUserChat, e: XmppMultiUserChatEvents.LocalUserLeftEvent) = post {
        val group = groupOf(chat) ?: return@post
        // Removed by JID, so the same room can be joined again later, for example by
        // initCollabChat.
        chats.remove(group.roomJid)
        chatApi.fireOnRoomStatusChange(group.roomJid, false)
    }

    override fun onRoomBookmarksReceived(chat: XmppMultiUserChat, e: XmppMultiUserChatEvents.RoomBookmarksReceivedEvent) {}

    override fun onMultiUserChatRoomStateChanged(chat: XmppMultiUserChat, e: XmppMultiUserChatEvents.MultiUserChatRoomStateChangedEvent) {}

    override fun onMultiUserChatSubjectChanged(chat: XmppMultiUserChat, e: XmppMultiUserChatEvents.MultiUserChatSubjectChangedEvent) {}

    override fun onMultiUserChatInvitationDeclined(chat: XmppMultiUserChat, e: XmppMultiUserChatEvents.MultiUserChatInvitationDeclinedEvent) {
        Log.d(TAG, "invitation declined by ${e.jid}")
    }

    override fun onParticipantUpdated(chat: XmppMultiUserChat, e: XmppMultiUserChatEvents.ParticipantUpdatedEvent) {}

    override fun onParticipantSelfUpdated(chat: XmppMultiUserChat, e: XmppMultiUserChatEvents.ParticipantSelfUpdatedEvent) {}

    override fun onMultiUserChatListRequested(chat: XmppMultiUserChat, e: XmppMultiUserChatEvents.MultiUserChatListRequestedEvent) {}

    override fun onRoomListRetrieved(account: XmppAccount, e: XmppMultiUserChatEvents.RoomListRetrievedEvent) {}

    companion object {
        private const val TAG = "XmppGroupChatApi"
    }
}
