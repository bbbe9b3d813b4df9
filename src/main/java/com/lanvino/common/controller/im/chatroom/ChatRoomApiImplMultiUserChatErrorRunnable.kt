/*
 * Reacts to a multi-user chat error for a cached room. It cleans up cache and joined-room sync
 * state according to the error type and the room's cache state, then publishes a
 * ChatRoomErrorEvent. Errors for chats not in the cache are ignored entirely, with no log and no
 * event.
 */
package com.lanvino.common.controller.im.chatroom

import com.lanvino.common.controller.im.chatroom.joinedroom.JoinedRoomData
import com.lanvino.common.controller.im.chatroom.joinedroom.JoinedRoomSyncApi
import com.lanvino.common.util.Log
import com.counterpath.sdk.XmppMultiUserChat
import com.counterpath.sdk.pb.Xmppmultiuserchat

internal class ChatRoomApiImplMultiUserChatErrorRunnable(private val handler: ChatRoomApiImplHandler, private val chat: XmppMultiUserChat, private val msg: Xmppmultiuserchat.XmppMultiUserChatEvents.MultiUserChatErrorEvent) : Runnable {
    override fun run() {
        val item = handler.api.cache.getChatRoomCacheItem(chat)
        if (item != null) {
            Log.e(handler.api.TAG, "On onMultiUserChatError " + msg.error + " type:  " + handler.api.getErrorDescFromType(msg.type) + " room: " + item.chatKey)
            // How type 3 is handled depends on the room's cache state; any other state only gets
            // the event below.
            if (msg.type == 3) {
                when (item.state) {
                    ChatRoomCacheState.INVITED -> {
                        // invitation to a room that failed: decline the invitation and remove room from cache
                        chat.decline("")
                        handler.api.cache.remove(chat)
                    }
                    ChatRoomCacheState.WAITING_TO_JOIN -> {
                        handler.api.cache.remove(item.xmppChat)
                        // Rooms collected in joinedRoomsToSync go to the account's sync API only
                        // after the last waiting join is gone, and then the list is cleared. If
                        // the account has no sync API, the list is still cleared.
                        if (!handler.api.cache.hasWaitingToJoinChats()) {
                            val joinedRoomSyncApi = handler.api.joinedRoomSyncApis[chat.api.account]
                            joinedRoomSyncApi?.addJoinedRooms(handler.api.joinedRoomsToSync)
                            handler.api.joinedRoomsToSync.clear()
                        }
                    }
                    ChatRoomCacheState.LOCALLY_LEFT -> {
                        // code 3 error on a left room: delete it unless it's offline
                        val chatRoom = handler.api.chatRoomRepo!!.getChatRoomByChatKey(item.chatKey)
                        if (chatRoom != null && !chatRoom.isOffline) {
                            handler.api.deleteRoom(chatRoom)
                        }
                    }
                    else -> {}
                }
            } else if (msg.type == 9) {
                // error 9 on a left room: remove room from joined room sync and from cache
                if (item.state == ChatRoomCacheState.LOCALLY_LEFT) {
                    if (handler.api.joinedRoomSyncApis.containsKey(chat.api.account)) {
                        val joinedRoomSyncApi = handler.api.joinedRoomSyncApis[chat.api.account] as JoinedRoomSyncApi
                        joinedRoomSyncApi!!.removeJoinedRoom(JoinedRoomData(item.chatKey))
                    }
                    handler.api.cache.remove(chat)
                }
            } else if(msg.type == 6) {
                // For type 6, collab rooms keep their sync entry and cache item; other rooms are
                // removed from both.
                if(!item.isCollab){
                    if (handler.api.joinedRoomSyncApis.containsKey(chat.api.account)) {
                        val joinedRoomSyncApi = handler.api.joinedRoomSyncApis[chat.api.account] as JoinedRoomSyncApi
                        joinedRoomSyncApi!!.removeJoinedRoom(JoinedRoomData(item.chatKey))
                    }
                    handler.api.cache.remove(chat)
                }
            }
            // msg.type is used as the ordinal of ChatRoomErrorType, so the enum order must match
            // the event's type numbering. The event is emitted for every error type after any
            // cleanup above, and is skipped only when errorEventObservable is null.
            handler.api.errorEventObservable?.onNext(ChatRoomErrorEvent(item.chatKey, ChatRoomErrorType.values()[msg.type], msg.error))
        }
    }
}
