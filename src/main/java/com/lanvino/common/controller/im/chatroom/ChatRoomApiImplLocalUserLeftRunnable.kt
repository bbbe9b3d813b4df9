/*
 * Handles the local user leaving a multi-user chat. It looks up the chat's key and stored room,
 * and if that room's account still has a service, it drops the chat from the cache and saves the
 * room as OFFLINE.
 */
package com.lanvino.common.controller.im.chatroom

import com.lanvino.common.controller.im.roomdb.entities.ChatRoomState
import com.lanvino.common.util.Log
import com.counterpath.sdk.XmppMultiUserChat
import com.counterpath.sdk.pb.Xmppmultiuserchat

internal class ChatRoomApiImplLocalUserLeftRunnable(private val handler: ChatRoomApiImplHandler, private val msg: Xmppmultiuserchat.XmppMultiUserChatEvents.LocalUserLeftEvent?, private val chat: XmppMultiUserChat) : Runnable {
    override fun run() {
        Log.d(handler.api.TAG, "OnLocalUserLeft " + msg!!.reason)
        val chatKey = handler.api.cache.getChatKeyByChat(this.chat)
        if (chatKey != null) {
            val chatRoom = handler.api.chatRoomRepo!!.getChatRoomByChatKey(chatKey)
            if (chatRoom != null) {
                // Rooms of accounts without a service are left untouched, cache entry included.
                if (handler.api.serviceForAccount.containsKey(chatRoom.accountId)) {
                    handler.api.cache.remove(this.chat)
                    chatRoom.state = ChatRoomState.OFFLINE
                    handler.api.chatRoomRepo!!.updateChatRoom(chatRoom)
                }
            }
        }
    }
}
