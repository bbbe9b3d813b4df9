package com.lanvino.common.controller.im.roomdb

import android.arch.persistence.room.Database
import android.arch.persistence.room.RoomDatabase
import com.lanvino.common.controller.im.roomdb.entities.ChatRoom
import com.lanvino.common.controller.im.roomdb.entities.Message

/** The chat-room database of one owner ("im" + owner), opened by [ChatRoomRepoImpl]. */
@Database(entities = [ChatRoom::class, Message::class], version = 1, exportSchema = false)
abstract class ImProviderDb : RoomDatabase() {
    abstract val chatRoomDao: ChatRoomDao
}
