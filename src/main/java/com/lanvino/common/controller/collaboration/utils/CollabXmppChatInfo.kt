package com.lanvino.common.controller.collaboration.utils

/** The XMPP room of a conference's chat and the login to it. */
data class CollabXmppChatInfo(val roomJid: String, val username: String, val password: String)
