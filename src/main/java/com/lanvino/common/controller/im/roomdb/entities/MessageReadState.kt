package com.lanvino.common.controller.im.roomdb.entities

/** Whether a chat-room message has been read; unread ones may have been swiped away from the notification. */
enum class MessageReadState {
    READ, UNREAD_NOT_SWIPED
}
