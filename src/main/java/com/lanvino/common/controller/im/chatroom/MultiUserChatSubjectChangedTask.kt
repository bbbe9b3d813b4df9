/*
 * Runs on each subject-change event: it finds the room's chat key through the cache, loads the
 * stored room by that key, and writes the room back only when the topic actually changed.
 */
package com.lanvino.common.controller.im.chatroom

import com.lanvino.common.util.Log
import com.counterpath.sdk.XmppMultiUserChat
import com.counterpath.sdk.pb.Xmppmultiuserchat

/** The room's subject changed: it becomes the stored room's topic. */
internal class MultiUserChatSubjectChangedTask(private val handler: ChatRoomApiImplHandler,
                                               private val msg: Xmppmultiuserchat.XmppMultiUserChatEvents.MultiUserChatSubjectChangedEvent,
                                               private val chat: XmppMultiUserChat) : Runnable {
    override fun run() {
        // A chat that is not in the cache, because it was never added or was already removed, is
        // ignored, so nothing is written for rooms the user has left.
        val chatKey = handler.api.cache.getChatKeyByChat(chat) ?: return
        Log.d(handler.api.TAG, "onMultiUserChatSubjectChanged $chatKey by " + msg.nickname)
        handler.api.chatRoomRepo.getChatRoomByChatKey(chatKey)?.let {
            // An equal topic is skipped to save a storage write; a null subject always counts as a
            // change and is stored as an empty string.
            if (it.topic != msg.subject) {
                it.topic = msg.subject ?: ""
                handler.api.chatRoomRepo.updateChatRoom(it)
            }
        }
    }
}
