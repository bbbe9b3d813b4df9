package com.lanvino.common.controller.im.chatroom

import com.lanvino.common.util.Log
import com.counterpath.sdk.pb.Xmppmultiuserchat

/** A room message could not be sent: it is dropped and not stored. */
internal class SendMessageFailureTask(private val handler: ChatRoomApiImplHandler,
                                      private val evt: Xmppmultiuserchat.XmppMultiUserChatEvents.SendMessageFailureEvent) : Runnable {
    override fun run() {
        val pending = handler.api.pendingMessages.remove(evt.message)
        Log.e(handler.api.TAG, "onSendMessageFailure " + evt.message + " text: " + pending?.text)
    }
}
