package com.lanvino.common.controller.im.xmpp

import com.counterpath.sdk.XmppAccount
import com.counterpath.sdk.XmppChat

/**
 * What XmppChatCache keeps for one remote party: its chat (null until one exists), the stored
 * conversation (-1 until known) and the typing state.
 */
class XmppChatInfo(var account: XmppAccount?, var xmppChat: XmppChat?, var conversationId: Long) {
    @Volatile
    var isTyping = false

    /** Set once the conversation for this chat has been handed to storage, so it is added once. */
    @Volatile
    var isDbSavingInitiated = false
        private set

    fun dbSavinginitiated() {
        isDbSavingInitiated = true
    }
}
