package com.lanvino.common.controller.im.roomdb.entities

/** A room's anonymity, with the values of its room-configuration fields (muc#roomconfig_whois and the anonymity field). */
enum class ChatRoomAnonymousMode(val value: String, val mucWhoIsValue: String) {
    NON_ANONYMOUS("0", "anyone")
}
