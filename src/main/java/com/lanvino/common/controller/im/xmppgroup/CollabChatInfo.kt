package com.lanvino.common.controller.im.xmppgroup

import com.counterpath.sdk.XmppAccount

/*
* Class that grouping xmpp info about ongoing collaboration meetings with corresponding xmpp account
* */
data class CollabChatInfo(val roomId: String, val username: String, val password: String, val account: XmppAccount)
