package com.lanvino.common.controller.im.roomdb.entities

/** ACTIVE: joined; OFFLINE: out of the room until it is joined again; LEFT: the user left the room. */
enum class ChatRoomState {
    ACTIVE, OFFLINE, LEFT
}
