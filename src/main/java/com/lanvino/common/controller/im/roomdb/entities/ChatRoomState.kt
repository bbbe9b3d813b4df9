package com.lanvino.common.controller.im.roomdb.entities

enum class ChatRoomState {
    ACTIVE, OFFLINE
}
