/*
 * Handles an incoming group chat invitation by first checking the chat's cache state, then working
 * out the room key, adding the account's discovered service domain when the invited room name has
 * none. Any stored room with that key is set back to ACTIVE. A new unsaved ChatRoom is then built
 * with the current user as moderator, owner and creator, and attached to a fresh cache entry in
 * INVITED state before room info is requested. A repeated invitation while already INVITED only
 * requests room info again.
 */
package com.lanvino.common.controller.im.chatroom

import com.lanvino.common.controller.im.ImpsUtils
import com.lanvino.common.controller.im.chatroom.ChatRoomCacheState.INVITED
import com.lanvino.common.controller.im.chatroom.ChatRoomCacheState.NOT_IN_CHAT_ROOM
import com.lanvino.common.controller.im.roomdb.entities.ChatRoom
import com.lanvino.common.controller.im.roomdb.entities.ChatRoomState
import com.lanvino.common.util.Log
import com.lanvino.common.util.im.Participant
import com.lanvino.common.util.im.ParticipantsSet
import com.counterpath.sdk.XmppMultiUserChat
import com.counterpath.sdk.pb.Xmppmultiuserchat

internal class ChatRoomInvitationReceivedTask(
    private val handler: ChatRoomApiImplHandler,
    private val chat: XmppMultiUserChat,
    private val msg: Xmppmultiuserchat.XmppMultiUserChatEvents.MultiUserChatInvitationReceivedEvent
) : Runnable {
    override fun run() {

        // Work continues only when the cache state is NOT_IN_CHAT_ROOM or there is no cache item
        // at all. In the INVITED state it re-requests room info and returns. Any other state is
        // logged and returned from with no changes.
        val cachedState = handler.api.cache.getChatRoomCacheItem(chat)?.state
        when (cachedState) {
            NOT_IN_CHAT_ROOM -> {
                //ok
            }
            else -> {
                when (cachedState) {
                    null -> {
                        //ok
                    }
                    INVITED -> {
                        chat.getRoomInfo()
                        return
                    }
                    else -> {
                        Log.d(handler.api.TAG, "Received invite, but status was: $cachedState")
                        return
                    }
                }
            }
        }

        val mapOfServiceForAccount = handler.api.serviceForAccount
        val account = chat.api.account.getUserAtDomain()

        val domain = mapOfServiceForAccount[account]
        val roomPossiblyWtihoutDomain = msg.room
        // A bare room name gets the domain stored for this account, so room "abc" with domain "d"
        // becomes "abc@d". A name that already contains '@', or a missing or blank domain, leaves
        // msg.room unchanged.
        val actualChatRoomKey: String = if (roomPossiblyWtihoutDomain.contains('@').not()) {
            //we got no domain in msg and correct domain is found in service discovery, lets use it
            if (domain.isNullOrBlank()) {
                //backup nothing for backup. trust thats its ok.
                msg.room //why can domain be null/empty?
            } else {
                msg.room + "@" + domain
            }
        } else {
            msg.room
        }
        Log.d(handler.api.TAG, "onMultiUserChatInvitationReceived: $actualChatRoomKey")
        // Only the stored room's state is changed here. The room built below is a separate object
        // that is not saved by this task.
        val existingRoom = handler.api.chatRoomRepo.getChatRoomByChatKey(actualChatRoomKey)
        if (existingRoom != null) {
            existingRoom.state = ChatRoomState.ACTIVE
            handler.api.chatRoomRepo.updateChatRoom(existingRoom)
        }
        val publicAccount = ImpsUtils.removePortFromDomain(chat.api.account.getUserAtDomain())
        // Scales timeStamp from seconds to milliseconds before adding the millisecond part, like
        // the new-message task, which multiplies its timestamp by 1000.
        val receivedAt = msg.timeStamp * 1000 + msg.millisecond
        // Both expire and visibleAt take the current clock time in milliseconds.
        val expire = System.currentTimeMillis()
        val visibleAt = System.currentTimeMillis()
        val room = ChatRoom(
            type = -10,
            chatKey = actualChatRoomKey,
            accountId = publicAccount,
            receivedAt = receivedAt,
            expire = expire,
            visibleAt = visibleAt
        )
        val state = ChatRoomState.ACTIVE
        room.state = state
        val roomId = actualChatRoomKey
        // The invitee's buddy key has the form jid@accountId, using the invitation's jid and the
        // port-stripped account.
        val myBuddyKey = msg.jid + "@" + room.accountId

        val participantType = Participant.EParticipantType.XMPP
        val participant = Participant(myBuddyKey, participantType, room.accountId)
        // The per-type map for this room is created on first use and stored back. Later lookups
        // then share the same map, and the moderator set filled below is kept.
        val participantsByType = handler.api.mapOfParticipantsPerRoom[roomId] ?: mutableMapOf()
        handler.api.mapOfParticipantsPerRoom[roomId] = participantsByType
        // participants of type 3 are the room's moderators
        val moderators = participantsByType[3] ?: ParticipantsSet()
        participantsByType[3] = moderators


        moderators.add(participant)

        //make the current user a moderator

        room.owners.add(participant) // when current user accepts the invitation, he always becomes moderator
        room.roomCreator = participant.key

        // Any earlier cache entry under this key is removed before the chat is added. Setting the
        // state and attaching the room must follow add, because the ?. call skips the attach when
        // no item is found for the chat.
        handler.api.cache.remove(actualChatRoomKey)
        handler.api.cache.add(chat, actualChatRoomKey)
        handler.api.cache.setState(chat, INVITED)
        handler.api.cache.getChatRoomCacheItem(chat)?.notSavedchatRoom = room

        // The new room lives only in the cache item's notSavedchatRoom at this point; nothing is
        // written to the repository.
        chat.getRoomInfo()
    }
}
