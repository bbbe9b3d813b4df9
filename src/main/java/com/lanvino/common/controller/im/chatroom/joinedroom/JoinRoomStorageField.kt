/*
 * Ties each stored field of a joined room to the XML tag name that XMPPDataStorageXmlHandler
 * matches when it parses.
 */
package com.lanvino.common.controller.im.chatroom.joinedroom

enum class JoinRoomStorageField(val xmlTag: String) {
    ROOM_ID("roomId"),
    ROOM_NAME("roomName"),
    ROOM_CREATOR("roomCreator"),
    JOIN_TIME("joinTime"),
    LAST_VIEWED("lastViewed"),
    LAST_VIEWED_ID("lastViewedMsgId")
}
