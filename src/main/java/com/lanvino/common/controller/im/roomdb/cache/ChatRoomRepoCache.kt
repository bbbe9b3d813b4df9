/*
 * Keeps an in-memory copy of the chat rooms stored through ChatRoomDao, plus a table of
 * participant names, so reads are answered from memory while writes go to the DAO first and then
 * update the list. Construction calls reload, which fills the list from dao.allRooms on the
 * executor; until that finishes, reads see an empty list. Inserts, deletes and updates push the
 * affected rooms to the three subjects, so listeners learn of added, changed and removed rooms.
 */
package com.lanvino.common.controller.im.roomdb.cache

import android.annotation.SuppressLint
import com.lanvino.common.controller.im.roomdb.ChatRoomDao
import com.lanvino.common.controller.im.roomdb.entities.ChatRoom
import com.lanvino.common.util.Log
import io.reactivex.Maybe
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.Subject
import java.util.LinkedHashSet
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ScheduledExecutorService

class ChatRoomRepoCache(
    var dao: ChatRoomDao,
    val imExecutorService: ScheduledExecutorService,
    val observableChatRoomAdded: Subject<List<ChatRoom>>,
    val observableChatRoomChanged: Subject<List<ChatRoom>>,
    val observableChatRoomDelete: Subject<List<ChatRoom>>
) {

    /**
     * A copy-on-write list lets readers iterate while other threads add or remove entries.
     */
    private val rooms: CopyOnWriteArrayList<ChatRoom> = CopyOnWriteArrayList()

    /**
     * The set keeps one entry per room and buddy; a new name for the same room and buddy
     * replaces the earlier entry.
     */
    private val participantsCachedInfos: LinkedHashSet<ParticipantCachedInfo> = LinkedHashSet()

    init {
        reload()
    }

    fun addParticipantToCache(roomJid: String, buddyJid: String, name: String) {
        // Entries with a different name are not equal, so adding alone would keep both; removing
        // first leaves one per room and buddy.
        participantsCachedInfos.removeAll { it.roomJid == roomJid && it.buddyJid == buddyJid }
        participantsCachedInfos.add(ParticipantCachedInfo(roomJid, buddyJid, name))
    }

    fun getParticipantName(roomJid: String, buddyJid: String): String? {
        return participantsCachedInfos.find { it.roomJid == roomJid && it.buddyJid == buddyJid }?.name
    }


    fun reload() {
        dao.allRooms
            .subscribeOn(Schedulers.from(imExecutorService))
            .observeOn(Schedulers.from(imExecutorService))
            .subscribe(
                { roomList ->
                    rooms.clear()
                    rooms.addAll(roomList)
                },
                { throwable -> Log.e("ChatRoomRepoImpl", "Error in loading roomList ${throwable.message}") }
            )
    }

    fun insertRoom(chatRoom: ChatRoom): Single<Long> {
        return Single.fromCallable {
            dao.insertRoom(chatRoom).let {
                if (it != null) {
                    // Matching by chatKey makes a re-insert of the same room replace the cached
                    // entry instead of duplicating it.
                    rooms.find { it.chatKey == chatRoom.chatKey }?.let { oldInsertedValue ->
                        rooms.remove(oldInsertedValue)
                    }

                    chatRoom.copy().let { newRoom ->
                        newRoom.id = it
                        rooms.add(newRoom)
                        observableChatRoomAdded.onNext(listOf(newRoom.copy()))
                    }
                }

                // A null from the DAO yields -1 and leaves the cache and subscribers untouched.
                it ?: -1L
            }
        }
    }

    fun deleteRoom(chatRoom: ChatRoom): Single<Int> {
        return Single.fromCallable {
            dao.deleteRoom(chatRoom).also {
                rooms.find { it.chatKey == chatRoom.chatKey }?.let { oldRoom ->
                    rooms.remove(oldRoom)
                }

                // Subscribers hear of the deletion even if no cached room had that chatKey, and
                // whatever count the DAO returns.
                observableChatRoomDelete.onNext(listOf(chatRoom))
            }
        }
    }

    fun getAllRooms(): Single<List<ChatRoom>> {
        return Single.fromCallable {
            // Only rooms whose type is -10 are returned, newest modTime first.
            rooms.filter { it.type == -10 }.sortedByDescending { it.modTime }
        }
    }

    fun getRoom(id: Long): Maybe<ChatRoom> {
        // A null result makes the Maybe complete empty.
        return Maybe.fromCallable { rooms.find { it.id == id } }
    }

    fun getRoomByRoomKey(key: String): Maybe<ChatRoom> {
        return Maybe.fromCallable { rooms.find { it.chatKey == key } }
    }

    @SuppressLint("CheckResult")
    fun updateChatRoom(chatRoom: ChatRoom) {
        imExecutorService.execute {
            rooms.find { it.chatKey == chatRoom.chatKey }.let {
                // The DAO write is skipped when the cached room already equals the argument.
                if (it == null || it != chatRoom) {
                    dao.updateChatRoom(chatRoom)
                    if (it != null && it !=  chatRoom) {
                        rooms.remove(it)
                    }
                    rooms.add(chatRoom.copy())
                }

                // The change is announced even when nothing was written.
                observableChatRoomChanged.onNext(listOf(chatRoom.copy()))
            }
        }
    }

    fun updateChatTime(newModTime: Long, chatId: Long) {
        rooms.find { it.id == chatId }?.run {
            // Time only moves forward: with modTime 100, a newModTime of 90 or 100 does nothing.
            // This runs on the caller's thread and edits the cached object in place.
            if (modTime < newModTime) {
                modTime = newModTime
                dao.updateChatRoom(this)
                observableChatRoomChanged.onNext(listOf(copy()))
            }
        }
    }

    fun containsJid(cleanedJid: String): Boolean {
        return rooms.any { it.chatKey == cleanedJid }
    }


    data class ParticipantCachedInfo(val roomJid: String, val buddyJid: String, val name: String)

    companion object {
        const val TAG = "ChatRoomRepoCache"
    }
}
