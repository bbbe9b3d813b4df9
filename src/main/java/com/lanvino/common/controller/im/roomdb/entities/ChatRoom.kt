package com.lanvino.common.controller.im.roomdb.entities

import android.arch.persistence.room.Entity
import android.arch.persistence.room.PrimaryKey
import com.lanvino.common.util.im.ParticipantsSet

/**
 * A persistent chat room (type -10) of an XMPP account; [chatKey] is the room's JID. Times are in
 * milliseconds; [joinTime] is when the user joined, [creationTime] when the room was first stored.
 */
@Entity(tableName = "chat_rooms")
data class ChatRoom(
        @PrimaryKey(autoGenerate = true) var id: Long = 0,
        var type: Int = -10,
        var chatKey: String = "",
        var accountId: String = "",
        var receivedAt: Long = 0,
        var expire: Long = 0,
        var visibleAt: Long = 0,
        var name: String = "",
        var description: String = "",
        var topic: String = "",
        var modTime: Long = 0,
        var state: ChatRoomState = ChatRoomState.ACTIVE,
        var isCollab: Boolean = false,
        var publicRoom: Boolean = false,
        var anonymousMode: ChatRoomAnonymousMode = ChatRoomAnonymousMode.NON_ANONYMOUS,
        var members: ParticipantsSet = ParticipantsSet(),
        var owners: ParticipantsSet = ParticipantsSet(),
        var roomCreator: String = "",
        var joinTime: Long = 0,
        /** When this client first recorded the room. */
        var creationTime: Long = System.currentTimeMillis()
) {
    val isOffline: Boolean
        get() = state == ChatRoomState.OFFLINE

    /** The user is one of the room's owners (the address of an owner is the room's account). */
    val isUserOwner: Boolean
        get() = owners.any { it.remoteAddress == accountId }

    val joinTimeInSec: Long
        get() = joinTime / 1000
}
