/*
 * Finishes setting up a room when the SDK reports it ready. This applies when the chat's cache key
 * is still the "INVALID" placeholder and the cache entry is JOINED_WAITING_FOR_SYNC with an
 * unsaved room. That room then takes the server's room JID as its key, sends invites, sets the
 * subject, records the join with the sync API, and is saved. The cache entry is rekeyed and a
 * member list is requested.
 */
package com.lanvino.common.controller.im.chatroom

import com.lanvino.common.controller.im.chatroom.joinedroom.JoinedRoomData
import com.lanvino.common.util.Log
import com.counterpath.sdk.XmppMultiUserChat
import com.counterpath.sdk.pb.Xmppmultiuserchat

internal class ChatRoomReadyTask(
        private val handler: ChatRoomApiImplHandler,
        val msg: Xmppmultiuserchat.XmppMultiUserChatEvents.MultiUserChatReadyEvent,
        val chat: XmppMultiUserChat
) : Runnable {
    override fun run() {
        Log.d(handler.api.TAG, "onMultiUserChatReady: isNewRoom: " + msg.isNewRoom + " ; room: " + msg.roomJid)
        if (handler.api.cache.getChatKeyByChat(chat) == "INVALID") {// cache key is INVALID while the room key is not known yet

            val room = handler.api.cache.getChatRoomCacheItem(chat)
            if (room != null && room.state == ChatRoomCacheState.JOINED_WAITING_FOR_SYNC) {
                val data = room.notSavedchatRoom
                if (data != null) {
                    data.chatKey = msg.roomJid
                    handler.api.inviteUninvited(data, chat)
                    chat.changeSubject(data.topic)

                    // An empty owners set passes an empty string as the owner address.
                    handler.api.joinedRoomSyncApis[chat.api.account]?.let { joinedRoomSyncApi ->
                        joinedRoomSyncApi.addJoinedRoom(
                                JoinedRoomData(msg.roomJid, data.owners.first?.remoteAddress ?: "", data.joinTimeInSec, roomName = data.name))
                    }
                    // blockingGet waits for the save, so the room is stored before the member list
                    // reply arrives. The list task only updates rooms it finds in the repository.
                    handler.api.chatRoomRepo.addChatRoom(data).blockingGet()

                    room.chatKey = msg.roomJid
                    room.notSavedchatRoom = null
                    handler.api.requestMemberList(chat, data.chatKey)
                }
            }
        }
        // The room is marked ready for every event, whether or not the placeholder branch ran.
        handler.api.cache.setReady(msg.roomJid)
    }

}
