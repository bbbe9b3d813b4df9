package com.lanvino.common.controller.im.chatroom

import com.counterpath.sdk.XmppAccount
import com.counterpath.sdk.XmppMultiUserChat
import io.reactivex.subjects.Subject
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The rooms the user is in or on the way into, one [ChatRoomCacheItem] per SDK chat, found by chat
 * or by chat key. Each state change is published on [stateEvents]; [onJoined] runs when a room
 * the user was joining becomes ready.
 */
class ChatRoomCache(private val stateEvents: Subject<ChatRoomStateEvent>,
                    private val onJoined: (ChatRoomCacheItem) -> Unit) {

    private val items = CopyOnWriteArrayList<ChatRoomCacheItem>()

    fun getChatRoomCacheItem(chat: XmppMultiUserChat): ChatRoomCacheItem? = items.find { it.xmppChat === chat }

    fun getChatRoomCacheItem(chatKey: String): ChatRoomCacheItem? = items.find { it.chatKey == chatKey }

    fun getChatKeyByChat(chat: XmppMultiUserChat): String? = getChatRoomCacheItem(chat)?.chatKey

    fun add(chat: XmppMultiUserChat, chatKey: String) {
        items.add(ChatRoomCacheItem(chat, chatKey))
    }

    fun remove(chat: XmppMultiUserChat) {
        getChatRoomCacheItem(chat)?.let { remove(it) }
    }

    fun remove(chatKey: String) {
        getChatRoomCacheItem(chatKey)?.let { remove(it) }
    }

    private fun remove(item: ChatRoomCacheItem) {
        if (items.remove(item)) {
            stateEvents.onNext(ChatRoomStateEvent(item.chatKey, ChatRoomCacheState.NOT_IN_CHAT_ROOM))
        }
    }

    /** Drops the rooms of the account's chats. */
    fun removeForAccount(account: XmppAccount) {
        items.filter { it.xmppChat.api.account === account }.forEach { remove(it) }
    }

    fun setState(chat: XmppMultiUserChat, state: ChatRoomCacheState) {
        getChatRoomCacheItem(chat)?.let {
            it.state = state
            stateEvents.onNext(ChatRoomStateEvent(it.chatKey, state))
        }
    }

    fun hasWaitingToJoinChats(): Boolean = items.any {
        it.state == ChatRoomCacheState.WAITING_TO_JOIN || it.state == ChatRoomCacheState.WAITING_TO_JOIN_FROM_SYNC
    }

    fun isCollab(chatKey: String): Boolean = getChatRoomCacheItem(chatKey)?.isCollab ?: false

    /**
     * The room is ready: a room being joined counts as joined from now on, and is active once
     * [onJoined] has run.
     */
    fun setReady(chatKey: String) {
        val item = getChatRoomCacheItem(chatKey) ?: return
        when (item.state) {
            ChatRoomCacheState.WAITING_TO_JOIN, ChatRoomCacheState.WAITING_TO_JOIN_FROM_SYNC -> {
                item.state = if (item.isCollab) ChatRoomCacheState.JOINED_NOT_SYNCABLE else ChatRoomCacheState.JOINED_SYNCED
                onJoined(item)
            }
            ChatRoomCacheState.JOINED_WAITING_FOR_SYNC -> item.state = ChatRoomCacheState.JOINED_SYNCED
            else -> {}
        }
        item.ready = true
        stateEvents.onNext(ChatRoomStateEvent(item.chatKey, item.state))
    }

    fun isActive(chatKey: String): Boolean =
            getChatRoomCacheItem(chatKey)?.let { it.ready && ChatRoomStateEvent(it.chatKey, it.state).isJoined() } ?: false
}
