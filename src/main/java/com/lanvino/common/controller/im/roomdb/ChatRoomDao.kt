package com.lanvino.common.controller.im.roomdb

import android.arch.persistence.room.Dao
import android.arch.persistence.room.Delete
import android.arch.persistence.room.Insert
import android.arch.persistence.room.OnConflictStrategy
import android.arch.persistence.room.Query
import android.arch.persistence.room.Update
import com.lanvino.common.controller.im.roomdb.entities.ChatRoom
import com.lanvino.common.controller.im.roomdb.entities.Message
import io.reactivex.Maybe
import io.reactivex.Single

/**
 * The stored chat rooms and their messages. Message pages are newest first; own messages have
 * direction 2, all others are incoming.
 */
@Dao
interface ChatRoomDao {
    @get:Query("SELECT * FROM chat_rooms")
    val allRooms: Single<List<ChatRoom>>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertRoom(chatRoom: ChatRoom): Long?

    @Delete
    fun deleteRoom(chatRoom: ChatRoom): Int

    @Update
    fun updateChatRoom(chatRoom: ChatRoom)

    @Query("SELECT * FROM messages WHERE chatId = :chatId ORDER BY creationTime DESC, id DESC LIMIT 1")
    fun getLastMessageForChatRoom(chatId: Long): Maybe<Message>

    @Query("SELECT * FROM messages WHERE chatId = :chatId AND direction != 2 ORDER BY creationTime DESC, id DESC LIMIT 1")
    fun getLastIncomingMessageForChatRoom(chatId: Long): Maybe<Message>

    @get:Query("SELECT COUNT(*) FROM messages")
    val numberOfMessages: Single<Int>

    @Query("SELECT * FROM messages WHERE externalId = :externalId LIMIT 1")
    fun getMessageByExternalId(externalId: String): Message?

    @Query("SELECT * FROM messages WHERE chatId = :chatId ORDER BY creationTime DESC, id DESC LIMIT :limit OFFSET :offset")
    fun getNMessageWithOffsetForChat(chatId: Long, offset: Int, limit: Int): List<Message>

    @Query("SELECT * FROM messages WHERE chatId = :chatId AND text LIKE '%' || :filter || '%' ORDER BY creationTime DESC, id DESC LIMIT :limit OFFSET :offset")
    fun getFilteredMessagesWithOffsetForChat(chatId: Long, offset: Int, limit: Int, filter: String): List<Message>

    @Query("SELECT * FROM messages WHERE id = :id")
    fun getMessageById(id: Long): Maybe<Message>

    @Query("SELECT * FROM messages WHERE id IN (:ids)")
    fun getMessagesWithIds(ids: List<Long>): Single<List<Message>>

    @get:Query("SELECT * FROM messages WHERE readState != 'READ'")
    val unreadMessagesAllChatRooms: Single<List<Message>>

    @get:Query("SELECT * FROM messages WHERE readState = 'UNREAD_NOT_SWIPED'")
    val unreadNotSwipedMessages: Single<List<Message>>

    @Query("SELECT * FROM messages WHERE chatId = :chatId AND readState != 'READ'")
    fun getUnreadMessagesForChatRoom(chatId: Long): Single<List<Message>>

    @Query("SELECT * FROM messages WHERE chatId = :chatId AND readState != 'READ' AND creationTime <= :time")
    fun getUnreadMessagesForChatRoomUpToTime(chatId: Long, time: Long): Single<List<Message>>

    @Insert
    fun insertMessage(message: Message): Long?

    @Insert
    fun insertMessages(messages: List<Message>): List<Long>

    @Update
    fun updateMessages(messages: List<Message>): Int

    @Delete
    fun deleteMessages(messages: List<Message>)

    @Query("DELETE FROM messages WHERE chatId = :chatId")
    fun deleteMessagesForChatRoom(chatId: Long)

    @Query("UPDATE messages SET readState = 'READ' WHERE id IN (:ids)")
    fun markRead(ids: List<Long>)

    @Query("UPDATE messages SET readState = 'READ' WHERE chatId = :chatId")
    fun markReadChatRoom(chatId: Long)
}
