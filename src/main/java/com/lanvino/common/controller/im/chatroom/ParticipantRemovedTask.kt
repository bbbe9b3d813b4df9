/*
 * Only logs the departure, with the room's chat key and the reason; nothing is removed from
 * storage or from the participant cache.
 */
package com.lanvino.common.controller.im.chatroom

import com.lanvino.common.util.Log
import com.counterpath.sdk.XmppMultiUserChat
import com.counterpath.sdk.pb.Xmppmultiuserchat

/** Someone left the room; their name stays known for the messages they sent. */
internal class ParticipantRemovedTask(private val handler: ChatRoomApiImplHandler,
                                      private val msg: Xmppmultiuserchat.XmppMultiUserChatEvents.ParticipantRemovedEvent,
                                      private val chat: XmppMultiUserChat) : Runnable {
    override fun run() {
        // The chat key may be null here when the chat is no longer cached; the log line is still
        // written.
        Log.d(handler.api.TAG, "onParticipantRemoved " + msg.nickname + " room: " + handler.api.cache.getChatKeyByChat(chat)
                + " reason: " + msg.reason)
    }
}
