package com.lanvino.common.controller.im.chatroom

import com.lanvino.common.util.Log
import com.counterpath.sdk.pb.Xmppmultiuserchat

/**
 * A sent room message was accepted: it is stored under the id the server gave it, and that id is
 * remembered so the room's echo of the message is not stored twice.
 */
internal class SendMessageSuccessTask(private val handler: ChatRoomApiImplHandler,
                                      private val evt: Xmppmultiuserchat.XmppMultiUserChatEvents.SendMessageSuccessEvent) : Runnable {
    override fun run() {
        val pending = handler.api.pendingMessages.remove(evt.message)
        if (pending == null) {
            Log.w(handler.api.TAG, "onSendMessageSuccess: unknown message " + evt.message)
            return
        }
        handler.api.alreadySavedMessages.add(evt.messageId)
        handler.api.chatRoomRepo.addMessage(pending.copy(externalId = evt.messageId))
    }
}
