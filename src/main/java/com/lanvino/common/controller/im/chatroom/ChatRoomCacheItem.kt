/*
 * Holds mutable per-room cache data: the multi-user chat handle, its key, an optional unsaved
 * ChatRoom and flags. The state starts at NOT_IN_CHAT_ROOM and isPublic starts as null.
 */
package com.lanvino.common.controller.im.chatroom

import com.lanvino.common.controller.im.roomdb.entities.ChatRoom
import com.counterpath.sdk.XmppMultiUserChat

data class ChatRoomCacheItem(
    var xmppChat: XmppMultiUserChat,
    var chatKey: String,
    var notSavedchatRoom: ChatRoom? = null,
    var bookmarked: Boolean = false,
    var ready: Boolean = false,
    var state: ChatRoomCacheState = ChatRoomCacheState.NOT_IN_CHAT_ROOM,
    var isPublic: Boolean? = null,
    var isCollab: Boolean = false
)
