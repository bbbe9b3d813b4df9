/*
 * Gives each ChatRoom an avatar color derived only from its name.
 */
package com.lanvino.common.controller.im.chatroom

import com.lanvino.common.controller.im.roomdb.entities.ChatRoom

fun ChatRoom.getAvatarColor (): Int {
    return ChatRoomColorBuilder.getColorFromString(name)
}
