/*
 * Keeps a local copy of the account's joined-room list and reconciles it with server storage by
 * fetch-then-write. Each change is applied to the local list at once, queued, and followed by a
 * fetch request. When the stored data arrives on the account handler, it replaces the local list,
 * the queued changes are replayed on it, the result is written back, and copies are published.
 * Reads of last-viewed data come only from the local copy. The instance registers itself as an
 * account handler when built, and destroy must be called to unregister it and complete the stream.
 */
package com.lanvino.common.controller.im.chatroom.joinedroom

import android.util.Xml
import com.lanvino.common.controller.im.roomdb.ChatRoomRepo
import com.lanvino.common.util.Log
import com.counterpath.sdk.XmppAccount
import com.counterpath.sdk.handler.XmppAccountHandler
import com.counterpath.sdk.pb.Xmpp.XmppAccountEvents
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.Subject
import org.xml.sax.InputSource
import java.io.StringReader
import java.io.StringWriter
import java.util.concurrent.ScheduledExecutorService
import javax.xml.parsers.SAXParserFactory

/**
 * The account's list of joined rooms, shared by the user's clients through the server's private XML
 * storage (one <room> element per room, its fields under [JoinRoomStorageField.xmlTag]). A change is
 * made on the freshly fetched list and stored back; every fetch is published on
 * [joinRoomsListChangedObservable] from the executor.
 */
class JoinedRoomSyncApiImpl(private val account: XmppAccount,
                            private val executor: ScheduledExecutorService,
                            private val chatRoomRepo: ChatRoomRepo) : XmppAccountHandler.XmppAccountHandlerAdapter(), JoinedRoomSyncApi {

    /**
     * A behavior subject lets a late subscriber still get the last list. It is serialized because
     * onNext runs on executor threads while destroy may complete it from another thread.
     */
    private val listChanged: Subject<List<JoinedRoomData>> = BehaviorSubject.create<List<JoinedRoomData>>().toSerialized()

    /** The list as last fetched, with the changes made here since. */
    private val rooms = mutableListOf<JoinedRoomData>()

    /** Changes waiting for the next fetch, to be made on the stored list and stored back. */
    private val pending = mutableListOf<(MutableList<JoinedRoomData>) -> Unit>()

    /**
     * Registering in the constructor routes this account's private storage answers to
     * onPrivateStorageData from the first fetch onward.
     */
    init {
        account.addHandler(this)
    }

    override fun joinRoomsListChangedObservable(): Subject<List<JoinedRoomData>> = listChanged

    /**
     * Matching is by chat key through hasSameChatKey, so every entry for that room is removed, not
     * only an equal object.
     */
    override fun removeJoinedRoom(room: JoinedRoomData) = change { it.removeAll { stored -> stored.hasSameChatKey(room.roomId) } }

    /**
     * A room whose key is already in the list is skipped; this includes repeats within the same
     * call, since the list grows as rooms are added.
     */
    override fun addJoinedRooms(rooms: List<JoinedRoomData>) = change { list ->
        rooms.forEach { room -> if (list.none { it.hasSameChatKey(room.roomId) }) list.add(room) }
    }

    override fun addJoinedRoom(room: JoinedRoomData) = addJoinedRooms(listOf(room))

    /**
     * An unknown room gives 0, so isAlreadyRead then holds only for times at or below 0.
     */
    override fun getLastViewedMessageTimeInMs(chatKey: String): Long = find(chatKey)?.lastViewed ?: 0

    override fun getMessageIdOfLastViewedMessage(chatKey: String): String = find(chatKey)?.lastViewedMsgId ?: ""

    /** A message is read when another client viewed the room at or after its time. */
    override fun isAlreadyRead(chatKey: String, time: Long): Boolean = getLastViewedMessageTimeInMs(chatKey) >= time

    override fun updateField(newField: Pair<String, Pair<JoinRoomStorageField, String>>) = updateFields(listOf(newField))

    /**
     * Keys with no matching room are skipped. Numeric fields that do not parse become 0; for
     * example, JOIN_TIME "abc" stores 0.
     */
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

    /**
     * This only requests the data; the answer arrives later in onPrivateStorageData.
     */
    override fun fetchAndUpdate() {
        account.requestPrivateStorageData()
    }

    override fun destroy() {
        account.removeHandler(this)
        listChanged.onComplete()
    }

    /**
     * Empty data is not parsed and yields an empty list. Data that fails to parse is dropped
     * without publishing anything, and the queued changes stay queued for the next fetch.
     */
    override fun onPrivateStorageData(account: XmppAccount, e: XmppAccountEvents.XmppPrivateStorageDataEvent) {
        val parsed = XMPPDataStorageXmlHandler()
        try {
            if (e.data.isNotEmpty()) SAXParserFactory.newInstance().newSAXParser().parse(InputSource(StringReader(e.data)), parsed)
        } catch (ex: Exception) {
            Log.e(TAG, "Trouble parsing the joined rooms: $ex")
            return
        }
        // The merge and the write-back run on the executor, not on the callback thread.
        executor.execute {
            // One lock covers the replacement, the replay, the write-back and the snapshot. A
            // change made concurrently therefore lands either before the replay, and is replayed,
            // or after it, and stays queued for the fetch it requested.
            val snapshot = synchronized(rooms) {
                rooms.clear()
                rooms.addAll(parsed.joinedRooms)
                if (pending.isNotEmpty()) {
                    pending.forEach { it(rooms) }
                    pending.clear()
                    // Data is written back only when something was queued, so a plain fetch never
                    // rewrites the stored data.
                    account.setPrivateStorageData(toXml(rooms))
                }
                // Subscribers get their own entry objects rather than the ones held and changed
                // here.
                rooms.map { it.copy() }
            }
            listChanged.onNext(snapshot)
        }
    }

    private fun find(chatKey: String): JoinedRoomData? = synchronized(rooms) { rooms.find { it.hasSameChatKey(chatKey) } }

    /**
     * The block runs twice: once now, on the local list so reads see the change at once, and again
     * on the next fetched list. It must give the same result on a list that already contains the
     * change, as add (which skips present keys) and remove do.
     */
    private fun change(block: (MutableList<JoinedRoomData>) -> Unit) {
        synchronized(rooms) {
            block(rooms)
            pending.add(block)
        }
        // The fetch is requested outside the lock; several changes made before the answer arrives
        // share one write-back.
        fetchAndUpdate()
    }

    /**
     * Produces rooms/room elements with the six known fields in a fixed order, followed by the
     * room's undefinedElements pairs, so those elements are stored again.
     */
    private fun toXml(list: List<JoinedRoomData>): String {
        val writer = StringWriter()
        val xml = Xml.newSerializer()
        xml.setOutput(writer)
        xml.startTag(null, ROOMS_KEY)
        for (room in list) {
            xml.startTag(null, XMPPDataStorageXmlHandler.ROOM_KEY)
            val fields = linkedMapOf(JoinRoomStorageField.ROOM_ID.xmlTag to room.roomId, JoinRoomStorageField.ROOM_NAME.xmlTag to room.roomName,
                    JoinRoomStorageField.ROOM_CREATOR.xmlTag to room.roomCreator, JoinRoomStorageField.JOIN_TIME.xmlTag to room.joinTime.toString(),
                    JoinRoomStorageField.LAST_VIEWED.xmlTag to room.lastViewed.toString(), JoinRoomStorageField.LAST_VIEWED_ID.xmlTag to room.lastViewedMsgId)
            // Where a tag appears in both maps, the undefinedElements value wins, since Map.plus
            // keeps the right-hand value.
            for ((tag, value) in fields + room.undefinedElements) xml.startTag(null, tag).text(value).endTag(null, tag)
            xml.endTag(null, XMPPDataStorageXmlHandler.ROOM_KEY)
        }
        xml.endTag(null, ROOMS_KEY)
        // endDocument closes the serializer's output and flushes it into the writer before the
        // string is read.
        xml.endDocument()
        return writer.toString()
    }

    companion object {
        private const val TAG = "JoinedRoomSyncApiImpl"
        private const val ROOMS_KEY = "rooms"
    }
}
