package com.lanvino.common.controller.im.chatroom

import com.lanvino.common.controller.im.ImpsUtils
import com.lanvino.common.controller.im.roomdb.LocalRoomInfo
import com.lanvino.common.controller.im.roomdb.entities.ChatRoomAnonymousMode
import com.lanvino.common.util.Log
import com.counterpath.sdk.XmppMultiUserChat
import com.counterpath.sdk.pb.Xmppmultiuserchat

/**
 * The room's name, subject and description arrived: name and description go to the server room
 * list, name (if any; the jid's to a room stored without one) and subject to the stored room. A
 * room the user was invited to is then stored and joined.
 */
internal class MultiUserChatRoomStateChangedTask(private val handler: ChatRoomApiImplHandler,
                                                 private val msg: Xmppmultiuserchat.XmppMultiUserChatEvents.MultiUserChatRoomStateChangedEvent,
                                                 private val chat: XmppMultiUserChat) : Runnable {
    override fun run() {
        val account = chat.api.account
        val chatKey = handler.api.cache.getChatKeyByChat(chat) ?: msg.roomJid
        Log.d(handler.api.TAG, "onMultiUserChatRoomStateChanged $chatKey name: " + msg.name)
        val name = if (msg.name.isNullOrEmpty()) ImpsUtils.removeDomainFromAddress(chatKey) else msg.name
        handler.api.chatRoomRepo.updateRoomInfo(LocalRoomInfo(name, account.getUserAtDomain(), chatKey, msg.description ?: "",
                ChatRoomAnonymousMode.NON_ANONYMOUS, true, System.currentTimeMillis()))

        val item = handler.api.cache.getChatRoomCacheItem(chat)
        val invited = item?.notSavedchatRoom
        if (item != null && item.state == ChatRoomCacheState.INVITED && invited != null) {
            invited.name = name
            invited.topic = msg.subject ?: ""
            invited.joinTime = System.currentTimeMillis()
            item.notSavedchatRoom = null
            handler.api.cache.setState(chat, ChatRoomCacheState.WAITING_TO_JOIN)
            invited.id = handler.api.chatRoomRepo.addChatRoom(invited).blockingGet()
            chat.join(chatKey, account.settings.username, "")
            return
        }
        handler.api.chatRoomRepo.getChatRoomByChatKey(chatKey)?.let {
            // a stored room keeps the name it was joined under when the server gives none, if it was joined under one
            if (!msg.name.isNullOrEmpty() || it.name.isEmpty()) it.name = name
            it.topic = msg.subject ?: ""
            handler.api.chatRoomRepo.updateChatRoom(it)
        }
    }
}
