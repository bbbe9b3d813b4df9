package com.lanvino.common.controller.im.chatroom.joinedroom

import com.lanvino.common.controller.im.chatroom.getUserAtDomain
import com.lanvino.common.controller.im.roomdb.ChatRoomRepo
import com.counterpath.sdk.XmppAccount
import com.counterpath.sdk.handler.XmppAccountHandler
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.Subject
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ScheduledExecutorService

/**
 * The account's list of joined rooms, shared by the user's clients. The SDK stand-in has no XMPP
 * private storage, so the list is kept per account ("user@domain") for the life of the process;
 * every change is published on [joinRoomsListChangedObservable] from the executor.
 */
class JoinedRoomSyncApiImpl(private val account: XmppAccount,
                            private val executor: ScheduledExecutorService,
                            private val chatRoomRepo: ChatRoomRepo) : XmppAccountHandler.XmppAccountHandlerAdapter(), JoinedRoomSyncApi {

    private val listChanged: Subject<List<JoinedRoomData>> = BehaviorSubject.create<List<JoinedRoomData>>().toSerialized()

    private val rooms: MutableList<JoinedRoomData>
        get() = STORED.getOrPut(account.getUserAtDomain()) { mutableListOf() }

    override fun joinRoomsListChangedObservable(): Subject<List<JoinedRoomData>> = listChanged

    override fun removeJoinedRoom(room: JoinedRoomData) = change { it.removeAll { stored -> stored.hasSameChatKey(room.roomId) } }

    override fun addJoinedRooms(rooms: List<JoinedRoomData>) = change { list ->
        rooms.forEach { room -> if (list.none { it.hasSameChatKey(room.roomId) }) list.add(room) }
    }

    override fun addJoinedRoom(room: JoinedRoomData) = addJoinedRooms(listOf(room))

    override fun getLastViewedMessageTimeInMs(chatKey: String): Long = find(chatKey)?.lastViewed ?: 0

    override fun getMessageIdOfLastViewedMessage(chatKey: String): String = find(chatKey)?.lastViewedMsgId ?: ""

    /** A message is read when another client viewed the room at or after its time. */
    override fun isAlreadyRead(chatKey: String, time: Long): Boolean = getLastViewedMessageTimeInMs(chatKey) >= time

    override fun updateField(newField: Pair<String, Pair<JoinRoomStorageField, String>>) = updateFields(listOf(newField))

    override fun updateFields(newFields: List<Pair<String, Pair<JoinRoomStorageField, String>>>) = change {
        for ((chatKey, field) in newFields) {
            val room = it.find { room -> room.hasSameChatKey(chatKey) } ?: continue
            when (field.first) {
                JoinRoomStorageField.ROOM_ID -> room.roomId = field.second
                JoinRoomStorageField.ROOM_NAME -> room.roomName = field.second
                JoinRoomStorageField.ROOM_CREATOR -> room.roomCreator = field.second
                JoinRoomStorageField.JOIN_TIME -> room.joinTime = field.second.toLongOrNull() ?: 0
                JoinRoomStorageField.LAST_VIEWED -> room.lastViewed = field.second.toLongOrNull() ?: 0
                JoinRoomStorageField.LAST_VIEWED_ID -> room.lastViewedMsgId = field.second
            }
        }
    }

    override fun fetchAndUpdate() {
        executor.execute { listChanged.onNext(synchronized(STORED) { rooms.map { it.copy() } }) }
    }

    override fun destroy() {
        listChanged.onComplete()
    }

    private fun find(chatKey: String): JoinedRoomData? = synchronized(STORED) { rooms.find { it.hasSameChatKey(chatKey) } }

    private fun change(block: (MutableList<JoinedRoomData>) -> Unit) {
        synchronized(STORED) { block(rooms) }
        fetchAndUpdate()
    }

    companion object {
        private val STORED = ConcurrentHashMap<String, MutableList<JoinedRoomData>>()
    }
}
