package com.lanvino.common.controller.im.roomdb

import com.lanvino.common.util.Log
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.ScheduledExecutorService

/**
 * The unread counts of the chat rooms, counted again on the executor whenever rooms or messages
 * change. Collaboration rooms' unread messages (status 12) are counted apart as well.
 */
class ChatCounter(private val repo: ChatRoomRepoImpl, private val executor: ScheduledExecutorService) {

    @Volatile private var unreadPerChat: Map<Long, Int> = emptyMap()
    @Volatile var numberOfUnreadMessages = 0
        private set
    @Volatile var numberOfUnreadCollabMessages = 0
        private set
    val numberOfChatsWithUnreadMessages: Int
        get() = unreadPerChat.size

    private val changes: Disposable = repo.imDataChangedObservable
            .observeOn(Schedulers.from(executor))
            .subscribe({ count() }, { Log.e(TAG, "chat counter: " + it.message) })

    init {
        reinit()
    }

    fun getNumberOfUnreadMessagesForChat(chatId: Long): Int = unreadPerChat[chatId] ?: 0

    /** Counts again from the database (after the owner changed). */
    fun reinit() {
        executor.execute { count() }
    }

    fun destroy() {
        changes.dispose()
    }

    private fun count() {
        val unread = repo.imDb.chatRoomDao.unreadMessagesAllChatRooms.blockingGet()
        unreadPerChat = unread.groupingBy { it.chatId }.eachCount()
        numberOfUnreadMessages = unread.size
        numberOfUnreadCollabMessages = unread.count { it.status == 12 }
    }

    companion object {
        private const val TAG = "ChatCounter"
    }
}
