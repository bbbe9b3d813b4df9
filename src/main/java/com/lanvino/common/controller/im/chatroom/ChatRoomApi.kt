package com.lanvino.common.controller.im.chatroom

import com.counterpath.sdk.XmppAccount
import com.counterpath.sdk.handler.XmppMultiUserChatHandler
import com.lanvino.common.controller.im.roomdb.LocalRoomInfo
import com.lanvino.common.controller.im.roomdb.entities.ChatRoom
import io.reactivex.Observable
import io.reactivex.Single

/**
 * Persistent chat rooms (XMPP multi-user chat) of the XMPP accounts: joining, leaving and deleting
 * rooms, sending to them, the server's room list, and the room events screens listen to.
 */
interface ChatRoomApi {
    /** The SDK multi-user chat handler, added to each connected account's multi-user chat API. */
    val chatHandler: XmppMultiUserChatHandler
    /** Room errors (join refused, room gone, ...), keyed by the room's chat key. */
    val onErrorEventObservable: Observable<ChatRoomErrorEvent>
    /** The user's state in a room changed (joined, left, ...). */
    val onChatRoomStateObservable: Observable<ChatRoomStateEvent>

    fun accountConnected(account: XmppAccount)
    fun accountDisconnected(account: XmppAccount)
    fun clearCacheForAccount(account: XmppAccount)

    fun isGroupChatCapable(buddyKey: String): Boolean
    /** Whether the conference service of the account ("user@domain") was discovered. */
    fun isServiceAvailable(userAtDomain: String): Boolean
    fun isServiceAvailableForAnyAccount(): Boolean

    /** Asks the services of the connected accounts for their room lists. */
    fun updateRoomList(downloadDetails: Boolean)
    /** Fetches the joined-room lists again. */
    fun updateJoinedRooms()
    /** Asks the server for the details of one room of the account's list. */
    fun getRoomInfo(accId: String, chatKey: String)

    fun joinRooms(rooms: List<LocalRoomInfo>, account: XmppAccount)
    /** Whether the user is in the room and it is ready. */
    fun isChatRoomActive(chatKey: String): Boolean
    fun sendMessage(chatRoom: ChatRoom, message: String)
    fun leaveRoom(chatRoom: ChatRoom)
    fun deleteRoom(chatRoom: ChatRoom)
    /** Takes the room offline locally, as if the server had dropped it. */
    fun forceOffline(chatKey: String)

    /** Joins a collaboration room; emits the stored room's id. */
    fun initCollabChat(roomId: String, userName: String, password: String, account: XmppAccount): Single<Long>
}
