/*
 * Builds a full buddy address from the nickname of a participant who entered a cached room, and
 * records that address with the nickname in the repository's participant cache.
 */
package com.lanvino.common.controller.im.chatroom

import com.lanvino.common.util.Log
import com.counterpath.sdk.XmppMultiUserChat
import com.counterpath.sdk.pb.Xmppmultiuserchat

/** Someone entered the room: their nickname is kept as their name in the room. */
internal class ParticipantAddedTask(private val handler: ChatRoomApiImplHandler,
                                   private val msg: Xmppmultiuserchat.XmppMultiUserChatEvents.ParticipantAddedEvent,
                                   private val chat: XmppMultiUserChat) : Runnable {
    override fun run() {
        // Events for chats that are not in the room cache are dropped.
        val chatKey = handler.api.cache.getChatKeyByChat(chat) ?: return
        Log.d(handler.api.TAG, "onParticipantAdded " + msg.nickname + " room: " + chatKey)
        val domain = chat.api.account.settings.domain
        val buddyJid = if (msg.nickname.contains("@")) msg.nickname else msg.nickname + "@" + domain
        handler.api.chatRoomRepo.addParticipantToCache(chatKey, buddyJid, msg.nickname)
    }
}
