package com.lanvino.common.controller.im.chatroom

import android.content.Context
import android.net.Uri
import com.lanvino.common.controller.accounts.IAccountsCtrlActions
import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.im.BuddyKeyUtils
import com.lanvino.common.controller.im.IChatApi
import com.lanvino.common.controller.im.ImpsUtils
import com.lanvino.common.controller.im.chatroom.joinedroom.JoinedRoomData
import com.lanvino.common.controller.im.chatroom.joinedroom.JoinedRoomSyncApi
import com.lanvino.common.controller.im.roomdb.ChatRoomRepo
import com.lanvino.common.controller.im.roomdb.LocalRoomInfo
import com.lanvino.common.controller.im.roomdb.entities.ChatRoom
import com.lanvino.common.controller.im.roomdb.entities.ChatRoomState
import com.lanvino.common.controller.im.roomdb.entities.Message
import com.lanvino.common.controller.im.roomdb.entities.MessageReadState
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.util.Log
import com.lanvino.common.util.im.ParticipantsSet
import com.counterpath.sdk.XmppAccount
import com.counterpath.sdk.XmppApiMultiUserChat
import com.counterpath.sdk.XmppMultiUserChat
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import io.reactivex.subjects.Subject
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.ScheduledExecutorService

/**
 * The persistent chat rooms of the XMPP accounts over the SDK's multi-user chat. SDK events reach
 * [chatHandler], which runs them as tasks on [imExecutorService]; rooms and messages are kept in
 * [chatRoomRepo], the rooms the user is in (or joining) in [cache].
 */
class ChatRoomApiImpl(private val chatApi: IChatApi,
                      val chatRoomRepo: ChatRoomRepo,
                      private val context: Context,
                      private val accountsCtrl: IAccountsCtrlActions,
                      val imExecutorService: ScheduledExecutorService) : ChatRoomApi {

    val TAG = "ChatRoomApiImpl"

    private val stateEvents: Subject<ChatRoomStateEvent> = PublishSubject.create<ChatRoomStateEvent>().toSerialized()
    val errorEventObservable: Subject<ChatRoomErrorEvent> = PublishSubject.create<ChatRoomErrorEvent>().toSerialized()
    val cache = ChatRoomCache(stateEvents) { item -> roomJoined(item) }
    override val chatHandler = ChatRoomApiImplHandler(this)
    override val onErrorEventObservable: Observable<ChatRoomErrorEvent> get() = errorEventObservable
    override val onChatRoomStateObservable: Observable<ChatRoomStateEvent> get() = stateEvents

    val activeAccounts: MutableSet<XmppAccount> = CopyOnWriteArraySet()
    val joinedRoomSyncApis: MutableMap<XmppAccount, JoinedRoomSyncApi> = ConcurrentHashMap()
    val syncDisposables: MutableMap<XmppAccount, Disposable> = ConcurrentHashMap()
    /** The conference service found for each account, by the account's "user@domain". */
    val serviceForAccount: MutableMap<String, String> = ConcurrentHashMap()
    /** Joined-room lists that came before the account's service was known. */
    val pendingRoomSyncing: MutableMap<XmppAccount, List<JoinedRoomData>> = ConcurrentHashMap()
    /** Rooms joined since the last push to the joined-room list. */
    val joinedRoomsToSync: MutableList<JoinedRoomData> = CopyOnWriteArrayList()
    /** Per room, the participants by affiliation (3: moderators). */
    val mapOfParticipantsPerRoom: MutableMap<String, MutableMap<Int, ParticipantsSet>> = ConcurrentHashMap()
    /** Ids of own messages stored when sent, so their echo from the room is not stored again. */
    val alreadySavedMessages: MutableSet<String> = ConcurrentHashMap.newKeySet()
    /** Messages sent and not yet confirmed, by the SDK's message handle. */
    val pendingMessages: MutableMap<Int, Message> = ConcurrentHashMap()

    override fun accountConnected(account: XmppAccount) {
        imExecutorService.execute(ChatRoomApiImplAccountConnectedRunnable(this, account))
    }

    override fun accountDisconnected(account: XmppAccount) {
        imExecutorService.execute {
            activeAccounts.remove(account)
            syncDisposables.remove(account)?.dispose()
            joinedRoomSyncApis.remove(account)?.destroy()
            pendingRoomSyncing.remove(account)
            serviceForAccount.remove(account.getUserAtDomain())
            chatRoomRepo.removeRoomInfosForAcc(account.getUserAtDomain())
        }
    }

    override fun clearCacheForAccount(account: XmppAccount) {
        imExecutorService.execute { cache.removeForAccount(account) }
    }

    override fun isGroupChatCapable(buddyKey: String): Boolean {
        val account = BuddyKeyUtils.getAccountFromNewBuddyKey(buddyKey)
        return account != null && isServiceAvailable(account)
    }

    override fun isServiceAvailable(userAtDomain: String): Boolean = serviceForAccount.containsKey(userAtDomain)

    override fun isServiceAvailableForAnyAccount(): Boolean = serviceForAccount.isNotEmpty()

    override fun updateRoomList(downloadDetails: Boolean) {
        activeAccounts.filter { serviceForAccount.containsKey(it.getUserAtDomain()) }
                .forEach { XmppApiMultiUserChat.get(it).getRoomList() }
    }

    override fun updateJoinedRooms() {
        joinedRoomSyncApis.values.forEach { it.fetchAndUpdate() }
    }

    override fun getRoomInfo(accId: String, chatKey: String) {
        val item = cache.getChatRoomCacheItem(chatKey)
        if (item != null && item.xmppChat.api.account.getUserAtDomain() == accId) {
            item.xmppChat.getRoomInfo()
        } else {
            // a listed room not joined: its info is asked of the server through a chat on it, without joining
            activeAccounts.find { it.getUserAtDomain() == accId }?.let { XmppApiMultiUserChat.get(it).newMultiUserChat(chatKey).getRoomInfo() }
        }
    }

    override fun joinRooms(rooms: List<LocalRoomInfo>, account: XmppAccount) {
        imExecutorService.execute {
            for (info in rooms) {
                val room = chatRoomRepo.getChatRoomByChatKey(info.cleanedJid) ?: ChatRoom(chatKey = info.cleanedJid,
                        accountId = account.getUserAtDomain(), name = info.name, description = info.description,
                        joinTime = System.currentTimeMillis())
                join(room, account, ChatRoomCacheState.WAITING_TO_JOIN)
            }
        }
    }

    /**
     * Joins the room under the account's user name, as active. A new room is stored once the server
     * lets the user in ([roomJoined]); a new collaboration room at once, as its caller takes its id.
     */
    private fun join(room: ChatRoom, account: XmppAccount, state: ChatRoomCacheState, password: String = ""): Long {
        if (cache.isActive(room.chatKey)) return room.id
        val chat = XmppApiMultiUserChat.get(account).newMultiUserChat()
        cache.remove(room.chatKey)
        cache.add(chat, room.chatKey)
        cache.getChatRoomCacheItem(chat)?.isCollab = room.isCollab
        cache.setState(chat, state)
        room.state = ChatRoomState.ACTIVE
        val id = when {
            room.id != 0L -> room.id.also { chatRoomRepo.updateChatRoom(room) }
            room.isCollab -> chatRoomRepo.addChatRoom(room).blockingGet()
            else -> room.id.also { cache.getChatRoomCacheItem(chat)?.notSavedchatRoom = room }
        }
        chat.join(room.chatKey, account.settings.username, password)
        return id
    }

    /**
     * A joined room is stored if new, its name asked of the server, and it goes into the joined-room
     * list once no other join is pending.
     */
    private fun roomJoined(item: ChatRoomCacheItem) {
        item.notSavedchatRoom?.let {
            item.notSavedchatRoom = null
            chatRoomRepo.addChatRoom(it).blockingGet()
        }
        if (item.isCollab) return
        item.xmppChat.getRoomInfo()
        val room = chatRoomRepo.getChatRoomByChatKey(item.chatKey) ?: return
        joinedRoomsToSync.add(JoinedRoomData(room.chatKey, room.roomCreator, room.joinTimeInSec, roomName = room.name))
        if (!cache.hasWaitingToJoinChats()) {
            joinedRoomSyncApis[item.xmppChat.api.account]?.addJoinedRooms(joinedRoomsToSync.toList())
            joinedRoomsToSync.clear()
        }
    }

    override fun isChatRoomActive(chatKey: String): Boolean = cache.isActive(chatKey)

    override fun sendMessage(chatRoom: ChatRoom, message: String) {
        imExecutorService.execute {
            val chat = cache.getChatRoomCacheItem(chatRoom.chatKey)?.xmppChat
            if (chat == null) {
                Log.w(TAG, "sendMessage: not in room " + chatRoom.chatKey)
                return@execute
            }
            val now = System.currentTimeMillis()
            val handle = chat.sendMessage(message)
            pendingMessages[handle] = Message(chatRoomId = chatRoom.id, message = message, sendStatus = MessageReadState.READ,
                    timeReceived = now, msgId = "", timePlayed = now, participantKey = chat.api.account.getUserAtDomain(), direction = 2)
        }
    }

    override fun leaveRoom(chatRoom: ChatRoom) {
        imExecutorService.execute {
            leave(chatRoom)
            chatRoomRepo.deleteChatRoom(chatRoom)
        }
    }

    override fun deleteRoom(chatRoom: ChatRoom) {
        imExecutorService.execute {
            leave(chatRoom)
            chatRoomRepo.removeRoomInfoWithJid(chatRoom.chatKey)
            chatRoomRepo.deleteChatRoom(chatRoom)
        }
    }

    /** Leaves the room on the server and takes it off the account's joined-room list. */
    private fun leave(chatRoom: ChatRoom) {
        val item = cache.getChatRoomCacheItem(chatRoom.chatKey) ?: return
        cache.setState(item.xmppChat, ChatRoomCacheState.LOCALLY_LEFT)
        joinedRoomSyncApis[item.xmppChat.api.account]?.removeJoinedRoom(JoinedRoomData(chatRoom.chatKey))
        item.xmppChat.leave("")
    }

    override fun forceOffline(chatKey: String) {
        imExecutorService.execute {
            cache.remove(chatKey)
            chatRoomRepo.getChatRoomByChatKey(chatKey)?.let {
                it.state = ChatRoomState.OFFLINE
                chatRoomRepo.updateChatRoom(it)
            }
        }
    }

    override fun initCollabChat(roomId: String, userName: String, password: String, account: XmppAccount): Single<Long> {
        return Single.fromCallable {
            val service = serviceForAccount[account.getUserAtDomain()]
            val chatKey = if (roomId.contains('@') || service == null) roomId else "$roomId@$service"
            val room = chatRoomRepo.getChatRoomByChatKey(chatKey) ?: ChatRoom(chatKey = chatKey,
                    accountId = account.getUserAtDomain(), name = ImpsUtils.removeDomainFromAddress(roomId),
                    isCollab = true, joinTime = System.currentTimeMillis())
            join(room, account, ChatRoomCacheState.WAITING_TO_JOIN, password)
        }.subscribeOn(Schedulers.from(imExecutorService))
    }

    /** Joins the rooms of the account's joined-room list that the user is not in yet. */
    fun applyServerData(rooms: List<JoinedRoomData>, account: XmppAccount) {
        for (data in rooms) {
            val room = chatRoomRepo.getChatRoomByChatKey(data.roomId) ?: ChatRoom(chatKey = data.roomId,
                    accountId = account.getUserAtDomain(), name = data.roomName, roomCreator = data.roomCreator,
                    joinTime = data.joinTime * 1000)
            if (!room.isOffline && cache.getChatRoomCacheItem(data.roomId) == null) {
                join(room, account, ChatRoomCacheState.WAITING_TO_JOIN_FROM_SYNC)
            }
        }
    }

    fun getErrorDescFromType(type: Int): String = ChatRoomErrorType.values().getOrNull(type)?.name ?: "UNKNOWN($type)"

    /** Invites the room's members who are not among its owners. */
    fun inviteUninvited(room: ChatRoom, chat: XmppMultiUserChat) {
        room.members.filter { member -> room.owners.none { it.key == member.key } }
                .forEach { chat.invite(it.remoteAddress, "") }
    }

    /** Asks for the room's member list (list type 4). */
    fun requestMemberList(chat: XmppMultiUserChat, chatKey: String) {
        Log.d(TAG, "requestMemberList $chatKey")
        chat.requestList(4)
    }

    fun markMessagesReadUpToTimeForChatRoom(chatRoomId: Long, time: Long) {
        chatRoomRepo.markRead(chatRoomRepo.getUnreadMessagesForChatRoomUpToTime(chatRoomId, time).blockingGet())
    }
}

fun XmppAccount.getUserAtDomain(): String {
    return this.settings.username + "@" + ImpsUtils.removePortFromDomain(this.settings.domain)
}

fun Account.getUserAtDomain(): String {
    return this.getStr(EAccountSetting.UserName) + "@" + ImpsUtils.removePortFromDomain(this.getStr(EAccountSetting.Domain))
}

// When only one of the keys carries a domain, compare them without domains
fun ChatRoom.hasSameChatKey(chatKey : String) : Boolean {
    // xor is true only when exactly one key contains "@". When both keys have a domain or neither
    // does, they are compared as they stand.
    return if(this.chatKey.contains("@") xor chatKey.contains("@")) {
        ImpsUtils.removeDomainFromAddress(this.chatKey) == ImpsUtils.removeDomainFromAddress(chatKey)
    } else {
        this.chatKey == chatKey
    }
}

fun ChatRoom.getChatRoomInviteLink(): String {
    // The room name is encoded, but "/" and ":" are left as they are. The chat key goes into the
    // link without encoding.
    return "pcr://" + this.chatKey + "/join?roomName=" + Uri.encode(this.name, "/:");
}
