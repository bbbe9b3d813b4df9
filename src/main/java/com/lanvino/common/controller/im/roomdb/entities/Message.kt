package com.lanvino.common.controller.im.roomdb.entities

import android.arch.persistence.room.Entity
import android.arch.persistence.room.PrimaryKey

/** One message of a chat room; [externalId] is the server's message id, [participantKey] the sender's buddy key. */
@Entity(tableName = "messages")
data class Message(
        @PrimaryKey(autoGenerate = true) var id: Long = 0,
        val chatId: Long = 0,
        val text: String = "",
        var readState: MessageReadState = MessageReadState.READ,
        val creationTime: Long = 0,
        val externalId: String = "",
        val timePlayed: Long = 0,
        val participantKey: String = "",
        val direction: Int = 0
) {
    constructor(chatRoomId: Long, message: String, sendStatus: MessageReadState, timeReceived: Long, msgId: String,
                timePlayed: Long, participantKey: String, direction: Int) :
            this(0, chatRoomId, message, sendStatus, timeReceived, msgId, timePlayed, participantKey, direction)
}
