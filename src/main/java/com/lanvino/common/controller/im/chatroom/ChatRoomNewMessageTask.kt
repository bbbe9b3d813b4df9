/*
 * Stores one incoming group chat message in its room. It first builds a millisecond timestamp,
 * finds the cached room key, and qualifies the sender nickname with the account domain. Message
 * ids recorded in alreadySavedMessages are skipped. The message direction and read state depend on
 * whether the sender is the current user and on the account's joined-room sync data.
 */
package com.lanvino.common.controller.im.chatroom

import android.text.TextUtils
import com.lanvino.common.controller.im.roomdb.entities.Message
import com.lanvino.common.controller.im.roomdb.entities.MessageReadState
import com.lanvino.common.util.Log
import com.counterpath.sdk.XmppMultiUserChat
import com.counterpath.sdk.pb.Xmppmultiuserchat

internal class ChatRoomNewMessageTask(private val handler: ChatRoomApiImplHandler,
                                      private val msg: Xmppmultiuserchat.XmppMultiUserChatEvents.MultiUserChatNewMessageEvent,
                                      private val chat: XmppMultiUserChat) : Runnable {
    override fun run() {
        Log.d(handler.api.TAG, "onMultiUserChatNewMessage")
        // The seconds timestamp is scaled to milliseconds before the millisecond part is added, so
        // 12 and 345 give 12345.
        val timeReceived = msg.timestamp * 1000 + msg.millisecond

        val chatRoomKey = handler.api.cache.getChatKeyByChat(chat) ?: return

        val userAtDomain = chat.api.account.settings.username
        val domain = chat.api.account.settings.domain
        var participant = msg.nickname
        // A nickname without '@' gets the account domain appended, so "bob" with domain "d"
        // becomes "bob@d".
        if (!participant.contains("@")) {
            participant += "@" + domain
        }
        var isAlreadyRead = false
        Log.d(handler.api.TAG, "onMultiUserChatNewMessage: $chatRoomKey")
        // Each recorded id suppresses one arrival and is then removed, so a later event with the
        // same id is stored.
        if (handler.api.alreadySavedMessages.contains(msg.messageId)) {
            handler.api.alreadySavedMessages.remove(msg.messageId)
            return
        }

        val room = handler.api.chatRoomRepo.getRoomByRoomKey(chatRoomKey)
        if (room != null) {
            val joinedRoomSyncApi = handler.api.joinedRoomSyncApis[chat.api.account]
            joinedRoomSyncApi?.let {

                // When this message is the last one viewed, everything in the room up to its time
                // is marked read. Otherwise the sync API judges by time. Without a sync API for
                // the account, the message counts as unread.
                if (joinedRoomSyncApi.getMessageIdOfLastViewedMessage(chatRoomKey) == msg.messageId) {
                    isAlreadyRead = true
                    handler.api.markMessagesReadUpToTimeForChatRoom(room.id, timeReceived)
                } else {
                    isAlreadyRead = joinedRoomSyncApi.isAlreadyRead(chatRoomKey, timeReceived)
                }
            }

            // A message is treated as the user's own when the sender equals the username or
            // username@domain, and it is stored as READ whatever the sync state.
            handler.api.chatRoomRepo.addMessage(
                    if (TextUtils.equals(participant, userAtDomain) || TextUtils.equals(participant, "$userAtDomain@$domain")) {
                        // own message: direction 2
                        Message(chatRoomId = room.id,
                                message = msg.plain,
                                sendStatus = MessageReadState.READ,
                                timeReceived = timeReceived,
                                msgId = msg.messageId,
                                timePlayed = timeReceived,
                                participantKey = participant,
                                direction = 2
                        )
                    } else {
                        // The collab flag only matters for unread messages, because an
                        // already-read message always takes direction 11.
                        val isCollab = handler.api.cache.isCollab(chatRoomKey)
                        // incoming: 11 read, 12 collab unread, 10 unread
                        val messageDirection = if (isAlreadyRead) 11 else if (isCollab) 12 else 10
                        Message(chatRoomId = room.id,
                                message = msg.plain,
                                sendStatus = if (isAlreadyRead) {
                                    MessageReadState.READ
                                } else {
                                    MessageReadState.UNREAD_NOT_SWIPED
                                },
                                msgId = msg.messageId,
                                timeReceived = timeReceived,
                                timePlayed = timeReceived,
                                participantKey = participant,
                                direction = messageDirection
                        )

                    })
        }
    }
}
