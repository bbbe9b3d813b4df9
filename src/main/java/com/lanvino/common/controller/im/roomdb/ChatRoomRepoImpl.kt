/*
 * Keeps the chat rooms and messages of one owner in a Room database whose file name is "im"
 * followed by the owner, and announces every write through RxJava subjects. Room reads and writes
 * go through ChatRoomRepoCache, which is handed the added, updated and deleted room subjects and
 * emits on them itself. Message reads and writes go straight to the DAO, and this class signals
 * the matching message subject after each write. A separate in-memory map of LocalRoomInfo, keyed
 * by cleaned JID, tracks server-side rooms, and ChatCounter supplies the unread counts.
 */
package com.lanvino.common.controller.im.roomdb

import android.arch.persistence.room.Room
import android.content.Context

import com.lanvino.common.controller.Controllers
import com.lanvino.common.controller.im.roomdb.cache.ChatRoomRepoCache
import com.lanvino.common.controller.im.roomdb.entities.ChatRoom
import com.lanvino.common.controller.im.roomdb.entities.ChatRoomAnonymousMode
import com.lanvino.common.controller.im.roomdb.entities.Message
import com.lanvino.common.controller.im.roomdb.entities.MessageReadState
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.mdm.Factories
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.util.Log

import io.reactivex.Maybe
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.subjects.PublishSubject
import io.reactivex.subjects.Subject

import java.util.concurrent.ScheduledExecutorService

/**
 * The context is kept so that changeOwner can build a new database for another owner.
 */
class ChatRoomRepoImpl(val context: Context, val owner: String) : ChatRoomRepo {
    companion object {
        const val TAG = "ChatRoomRepoImpl"

        /**
         * These two codes are the only values imDataChangedObservable emits; they say which kind
         * of data changed, not what changed.
         */
        const val CHAT_ROOMS_CHANGED = 1
        const val MESSAGES_CHANGED = 0
    }

    /**
     * Keyed by LocalRoomInfo.cleanedJid and never persisted, so it starts empty and changeOwner
     * clears it.
     */
    private val serverRoomsMap: MutableMap<String, LocalRoomInfo> = mutableMapOf()
    /**
     * The executor comes from the IM controller at construction and is shared with the cache and
     * ChatCounter; deleteMessages, markRead and markReadChatRoom run their work on it.
     */
    val imExecutorService: ScheduledExecutorService = Controllers.get().im.imExecutorService


    /**
     * This is a var because changeOwner closes it and puts a new database in its place.
     */
    var imDb: ImProviderDb
    var chatCounter: ChatCounter

    val cache: ChatRoomRepoCache

    // Subject of all changes in both chatrooms and messages
    var observableChatRoomAdded: Subject<List<ChatRoom>> = PublishSubject.create()
    var observableChatRoomUpdated: Subject<List<ChatRoom>> = PublishSubject.create()
    /**
     * This subject is not merged into observableChatRoomChanged; markReadChatRoom also emits on
     * the updated subject so that a read still counts as a room change.
     */
    var observableChatRoomMessagesRead: Subject<List<ChatRoom>> = PublishSubject.create()
    var observableChatRoomDelete: Subject<List<ChatRoom>> = PublishSubject.create()
    var observableMessagesAdded: Subject<List<Message>> = PublishSubject.create()
    var observableMessagesUpdated: Subject<List<Message>> = PublishSubject.create()
    var observableMessagesRemoved: Subject<List<Message>> = PublishSubject.create()
    var observableMessagesRead: Subject<List<Message>> = PublishSubject.create()

    /**
     * The merges take the subject instances present at construction, so assigning a new subject to
     * one of the vars later would not reach these streams.
     */
    val observableChatRoomChanged: Observable<List<ChatRoom>> =
            observableChatRoomAdded.mergeWith(observableChatRoomUpdated)
                    .mergeWith(observableChatRoomDelete)
    val observableMessagesChanged: Observable<List<Message>> =
            observableMessagesAdded.mergeWith(observableMessagesUpdated)
                    .mergeWith(observableMessagesRemoved)
                    .mergeWith(observableMessagesRead)

    /**
     * Example: addMessage emits one 0 (MESSAGES_CHANGED), while markReadChatRoom emits one 1
     * (CHAT_ROOMS_CHANGED) through the updated subject. Since these are PublishSubjects, a
     * subscriber sees only emissions made after it subscribed.
     */
    val imDataChangedObservable: Observable<Int> =
            observableMessagesChanged.map { changedMessages ->
                Log.v(TAG, "Observing changed messages: $changedMessages")
                MESSAGES_CHANGED
            }.mergeWith(observableChatRoomChanged.map { changedRooms ->
                Log.v(TAG, "Observing changed rooms: $changedRooms")
                CHAT_ROOMS_CHANGED
            })

    var observableServerRoomListChanged: Subject<List<LocalRoomInfo>> = PublishSubject.create()

    init {
        // The database must be built before the cache, because the cache is given its DAO.
        imDb = Room.databaseBuilder(context.applicationContext,
                ImProviderDb::class.java, "im$owner")
                .openHelperFactory(Factories.getIOFactory().sqLiteOpenHelperFactory)
                .build()
        // All room changes made through the cache are emitted on these three subjects by the cache
        // itself.
        cache = ChatRoomRepoCache(imDb.chatRoomDao, imExecutorService, observableChatRoomAdded,
                observableChatRoomUpdated, observableChatRoomDelete)
        chatCounter = ChatCounter(this, imExecutorService)
    }

    override fun getOnRoomAddedObservable(): Subject<List<ChatRoom>> {
        return observableChatRoomAdded
    }

    override fun getOnRoomUpdatedObservable(): Subject<List<ChatRoom>> {
        return observableChatRoomUpdated
    }

    override fun getOnRoomReadObservable(): Subject<List<ChatRoom>> {
        return observableChatRoomMessagesRead
    }

    override fun getOnRoomDeletedObservable(): Subject<List<ChatRoom>> {
        return observableChatRoomDelete
    }

    override fun getOnMessagesUpdatedObservable(): Subject<List<Message>> {
        return observableMessagesUpdated
    }

    override fun getOnMessagesAddedObservable(): Subject<List<Message>> {
        return observableMessagesAdded
    }

    override fun getOnMessagesRemovedObservable(): Subject<List<Message>> {
        return observableMessagesRemoved
    }

    override fun getOnMessagesReadObservable(): Subject<List<Message>> {
        return observableMessagesRead
    }

    override fun getOnServerRoomListChangedObservable(): Subject<List<LocalRoomInfo>> {
        return observableServerRoomListChanged
    }

    override fun getAllChatRooms(): Single<List<ChatRoom>> {
        return cache.getAllRooms()
    }

    /**
     * blockingGet holds the calling thread until the cache's Maybe finishes, and returns null when
     * the key is unknown.
     */
    override fun getRoomByRoomKey(key: String): ChatRoom? {
        return cache.getRoomByRoomKey(key).blockingGet()
    }

    override fun getChatRoom(id: Long): ChatRoom? {
        return cache.getRoom(id).blockingGet()
    }

    /**
     * This does the same lookup as getRoomByRoomKey.
     */
    override fun getChatRoomByChatKey(roomKey: String): ChatRoom? {
        return cache.getRoomByRoomKey(roomKey).blockingGet()
    }

    override fun getDataChangedObservable(): Observable<Int> {
        return imDataChangedObservable
    }

    @Synchronized
    override fun addChatRoom(chatRoom: ChatRoom): Single<Long> {
        // Adding a room also puts a placeholder LocalRoomInfo, built from the room's name, account
        // and chat key, into the server room map. That emits a server list snapshot before the
        // insert starts.
        addRoomInfo(LocalRoomInfo(chatRoom.name, chatRoom.accountId, chatRoom.chatKey, "", ChatRoomAnonymousMode.NON_ANONYMOUS, false, 0))
        return cache.insertRoom(chatRoom)
    }

    @Synchronized
    override fun updateChatRoom(chatRoom: ChatRoom) {
        cache.updateChatRoom(chatRoom)
    }

    override fun deleteChatRoom(chatRoom: ChatRoom) {
        Log.d(TAG, "deleteChatRoom: " + chatRoom.chatKey)
        // The room's messages are deleted by room id first, then the room is deleted; blockingGet
        // makes the caller wait for the cache delete to finish.
        imDb.chatRoomDao.deleteMessagesForChatRoom(chatRoom.id)
        cache.deleteRoom(chatRoom).blockingGet()
    }

    override fun getLastMessageForChatRoom(id: Long): Maybe<Message> {
        return imDb.chatRoomDao.getLastMessageForChatRoom(id)
    }

    override fun getLastIncomingMessageForChatRoom(id: Long): Maybe<Message> {
        return imDb.chatRoomDao.getLastIncomingMessageForChatRoom(id)
    }

    override fun getNumberOfMessages(): Single<Int> {
        return imDb.chatRoomDao.numberOfMessages
    }

    override fun getNumberOfUnreadMessagesForChatRoom(id: Long): Int {
        return chatCounter.getNumberOfUnreadMessagesForChat(id)
    }

    override fun getNumberOfUnreadMessages(): Int {
        return chatCounter.numberOfUnreadMessages
    }

    override fun getNumberOfChatsWithUnreadMessages(): Int {
        // When the ImPresence setting is off, this returns 0 whatever the counter holds.
        return if (BriaGraph.settings.getBool(ESetting.ImPresence)) chatCounter.numberOfChatsWithUnreadMessages else 0
    }

    override fun getNumberOfUnreadCollabMessages(): Int {
        return chatCounter.numberOfUnreadCollabMessages
    }

    override fun getUnreadMessagesAllChatRooms(): Single<List<Message>> {
        return this.imDb.chatRoomDao.unreadMessagesAllChatRooms
    }

    override fun getUnreadMessagesNotSwipedAllChatRooms(): Single<List<Message>> {
        return this.imDb.chatRoomDao.unreadNotSwipedMessages
    }

    override fun getUnreadMessagesForChatRoom(id: Long): Single<List<Message>> {
        return this.imDb.chatRoomDao.getUnreadMessagesForChatRoom(id)
    }

    override fun getUnreadMessagesForChatRoomUpToTime(id: Long, time: Long): Single<List<Message>> {
        return this.imDb.chatRoomDao.getUnreadMessagesForChatRoomUpToTime(id, time)
    }

    override fun changeOwner(owner: String) {
        // The old database is closed first. The cache's DAO must be replaced before reload, or the
        // reload would read from the closed database.
        imDb.close()
        imDb = Room.databaseBuilder(context.applicationContext,
                ImProviderDb::class.java, "im$owner")
                .openHelperFactory(Factories.getIOFactory().sqLiteOpenHelperFactory)
                .build()
        this.chatCounter.reinit()
        serverRoomsMap.clear()
        this.cache.dao = imDb.chatRoomDao
        this.cache.reload()
    }

    override fun addMessage(message: Message) {
        // Messages are deduplicated by externalId: if the id already exists, or the insert returns
        // null, nothing is stored and nothing is emitted.
        val existing : Message? = imDb.chatRoomDao.getMessageByExternalId(message.externalId)
        if (existing == null) {
            val messageId = imDb.chatRoomDao.insertMessage(message)
            if (messageId != null) {
                message.id = messageId
                cache.updateChatTime(message.creationTime, message.chatId)
                observableMessagesAdded.onNext(listOf(message))
            }
        }
    }

    override fun getMessageByExternalId(externalID: String): Message? {
        return imDb.chatRoomDao.getMessageByExternalId(externalID)
    }

    override fun addMessages(messages: List<Message>) {
        if (messages.isEmpty()) return
        // The returned ids line up with the input by position. For ids [5, null, 7], only the
        // first and third messages get new ids, but all three are emitted.
        val ids = imDb.chatRoomDao.insertMessages(messages)
        for ((index, id) in ids.withIndex()) {
            if(id != null) {
                messages[index].id = id
            }
        }
        // An empty list returns early above, so last() always has an element here. The chat time
        // comes from the newest message by creationTime, not the last one in the list.
        val lastMessage = messages.sortedWith(compareBy { it.creationTime }).last()
        cache.updateChatTime(lastMessage.creationTime, lastMessage.chatId)
        observableMessagesAdded.onNext(messages)
    }


    override fun updateMessages(messages: List<Message>): Int {
        // All the given messages are emitted, whatever row count the DAO reports.
        val rows = imDb.chatRoomDao.updateMessages(messages)
        observableMessagesUpdated.onNext(messages)
        return rows
    }

    override fun deleteMessages(messages: List<Message>) {
        // This runs asynchronously: the call returns before the delete, and the removal is emitted
        // on the executor thread.
        imExecutorService.execute{
            imDb.chatRoomDao.deleteMessages(messages)
            observableMessagesRemoved.onNext(messages)
        }
    }

    override fun markRead(messages: List<Message>) {
        // An empty list does nothing and emits nothing.
        if(messages.isNotEmpty()) {
            imExecutorService.execute{
                for(message in messages) {
                    // The caller's objects are changed on the executor thread, so their readState
                    // may still be unread just after the call returns.
                    message.readState = MessageReadState.READ
                }
                imDb.chatRoomDao.markRead(messages.map{it.id})
                observableMessagesRead.onNext(messages)
            }
        }
    }

    override fun markReadChatRoom(chatRoomId: Long) {
        imExecutorService.execute{
            imDb.chatRoomDao.markReadChatRoom(chatRoomId)
            // inform chat rooms changed clients
            val room : ChatRoom = cache.getRoom(chatRoomId).blockingGet() ?: ChatRoom()
            val rooms = listOf(room)
            observableChatRoomUpdated.onNext(rooms)
            observableChatRoomMessagesRead.onNext(rooms)
        }
    }

    override fun getNMessageWithOffsetForChat(id: Long, offset: Int, limit: Int): List<Message> {
        return imDb.chatRoomDao.getNMessageWithOffsetForChat(id, offset, limit)
    }

    override fun getMessageById(id: Long): Maybe<Message> {
        return imDb.chatRoomDao.getMessageById(id)
    }

    override fun getMessagesWithIds(messageIds: List<Long>): Single<List<Message>> {
        return imDb.chatRoomDao.getMessagesWithIds(messageIds)
    }

    override fun addRoomInfo(info: LocalRoomInfo) {
        // A second info with the same JID replaces the first.
        serverRoomsMap[info.cleanedJid] = info
        observableServerRoomListChanged.onNext(this.serverRoomsMap.values.toList())
    }

    override fun getRoomInfoByJid(jid: String): LocalRoomInfo? {
        return serverRoomsMap[jid]
    }

    override fun removeRoomInfoWithJid(jid: String) {
        serverRoomsMap.remove(jid)
        observableServerRoomListChanged.onNext(this.serverRoomsMap.values.toList())
    }

    override fun updateRoomInfo(info: LocalRoomInfo) {
        // The remove step emits a snapshot without the entry, then this method emits again with
        // it, so each update gives two emissions.
        removeRoomInfoWithJid(info.cleanedJid)
        serverRoomsMap[info.cleanedJid] = info
        observableServerRoomListChanged.onNext(this.serverRoomsMap.values.toList())

    }

    override fun replaceRoomInfos(infos: List<LocalRoomInfo>) {
        for(info in infos) {
            // An incoming entry without info never overwrites a stored entry that has info. Any
            // other entry replaces or adds.
            if(!info.hasInfo && serverRoomsMap[info.cleanedJid]?.hasInfo == true) {
                // do nothing
            } else {
                serverRoomsMap[info.cleanedJid] = info
            }
        }
        // Any stored JID missing from infos is dropped, so the map ends up holding exactly the
        // JIDs in infos. An empty list clears the map and emits an empty snapshot.
        val toRemove = serverRoomsMap.filterNot { e -> infos.any{i -> i.cleanedJid == e.key } }
        toRemove.forEach{serverRoomsMap.remove(it.key)}
        observableServerRoomListChanged.onNext(this.serverRoomsMap.values.toList())
    }

    override fun removeRoomInfosForAcc(accId: String) {
        // Unlike the other map changes, this one emits no snapshot.
        val toRemove = serverRoomsMap.filter{it.value.accId == accId}
        toRemove.forEach{serverRoomsMap.remove(it.key)}
    }

    override fun roomNameInTheList(name: String): Boolean {
        // The name must match exactly, with case counted.
        return this.serverRoomsMap.values.toList().find { it.name == name } != null
    }

    override fun getServerRoomList(query: String, withInfo: Boolean, hideLocalRooms: Boolean): List<LocalRoomInfo> {
        // withInfo keeps only entries that have info, and hideLocalRooms drops JIDs the cache
        // already holds as rooms. A non-empty query also needs a case-insensitive match in the
        // name or description: "dev" matches the name "Devices" or the description "dev team".
        // Results are sorted by name.
        if(query.isEmpty()) {
            return this.serverRoomsMap.values.toList().filter{
                (!withInfo || it.hasInfo) && !(hideLocalRooms && cache.containsJid(it.cleanedJid))
            }.sortedBy { it.name }.toMutableList()
        }
        return this.serverRoomsMap.values.toList().filter{
            ((!withInfo || it.hasInfo) && !(hideLocalRooms && cache.containsJid(it.cleanedJid))) &&
                    (it.name.contains(query, ignoreCase = true) || it.description.contains(query, ignoreCase = true))
        }.sortedBy { it.name }.toMutableList()
    }

    override fun addParticipantToCache(roomJid: String, buddyJid: String, name: String) {
        cache.addParticipantToCache(roomJid, buddyJid, name)
    }

    override fun getParticipantNameFromCache(roomJid: String, buddyJid: String): String? {
        return cache.getParticipantName(roomJid, buddyJid)
    }
    override fun roomInTheServerList(jid: String): Boolean {
        return serverRoomsMap.containsKey(jid)
    }

    override fun getFilteredMessagesWithOffsetForChat(id: Long, offset: Int, limit: Int, filter: String): List<Message> {
        return imDb.chatRoomDao.getFilteredMessagesWithOffsetForChat(id, offset, limit, filter)
    }

    override fun destroy() {
        // The counter is torn down before the database is closed.
        chatCounter.destroy()
        imDb.close()
    }
}
