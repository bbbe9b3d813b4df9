package com.lanvino.common.controller.im.roomdb.entities

import android.arch.persistence.room.ColumnInfo
import android.arch.persistence.room.Entity
import android.arch.persistence.room.PrimaryKey

/**
 * One message of a chat room; [externalId] is the server's message id, [remoteAddress] the sender's
 * address. [status] is as InstantMessageData's: 2 own (sent), 10 unread, 11 read, 12 unread of a
 * collaboration room, 20 local. Rooms carry text only, and a deleted message leaves the table.
 */
@Entity(tableName = "messages")
data class Message(
        @PrimaryKey(autoGenerate = true) var id: Long = 0,
        val chatId: Long = 0,
        val text: String = "",
        var readState: MessageReadState = MessageReadState.READ,
        val creationTime: Long = 0,
        val externalId: String = "",
        val timePlayed: Long = 0,
        @ColumnInfo(name = "participantKey") val remoteAddress: String = "",
        @ColumnInfo(name = "direction") val status: Int = 0
) {
    constructor(chatRoomId: Long, message: String, sendStatus: MessageReadState, timeReceived: Long, msgId: String,
                timePlayed: Long, participantKey: String, direction: Int) :
            this(0, chatRoomId, message, sendStatus, timeReceived, msgId, timePlayed, participantKey, direction)

    val isOutgoing: Boolean
        get() = status < 10

    /** A stored room message is not edited afterwards. */
    val modificationTime: Long
        get() = creationTime

    val filePath: String?
        get() = null

    val fileSize: Long
        get() = 0

    val fileProgress: Int
        get() = 0

    val deleted: Boolean
        get() = false
}
