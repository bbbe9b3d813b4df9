/*
 * Collects pending remote sync work as ids, offsets and accounts in thread-safe collections;
 * flushPendingItems later sends it through a RemoteSync. Messages and conversations are queued by
 * id and re-read from IImData at flush time. This means edits made after queuing are sent, and for
 * new messages, conversation updates and conversation fetches, items missing from the store by
 * then are skipped. Enqueue calls can run while a flush is in progress, because every bucket is
 * copied before sending and only the copied entries are removed.
 */
package com.lanvino.common.controller.remotesync

import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.im.IImData
import com.lanvino.common.controller.im.storiodb.entities.ImConversationData
import com.lanvino.common.controller.im.storiodb.entities.InstantMessageData

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class RemoteSyncQueue {
    /**
     * Lists keep duplicates, so an id added twice produces two calls on the next flush.
     */
    private val listOfUpdateItems: MutableList<Long> = CopyOnWriteArrayList()
    private val listOfUpdateConversations: MutableList<Long> = CopyOnWriteArrayList()
    /**
     * One entry per conversation. A second request for the same conversation before a flush
     * replaces the first one's offset and count.
     */
    private val mapOfFetchRangeRevision: ConcurrentHashMap<Long, Pair<Int, Int>> = ConcurrentHashMap()
    private val listOfFetchConversations: MutableList<Long> = CopyOnWriteArrayList()
    private val listOfGetMessageCount: MutableList<Account> = CopyOnWriteArrayList()
    private val listOfSyncItem: MutableList<Long> = CopyOnWriteArrayList()
    /**
     * Every queued offset collapses into a single fetch from the smallest one at flush time.
     */
    private val listOfFetchConversationsOffset: CopyOnWriteArrayList<Int> = CopyOnWriteArrayList()
    fun addPendingUpdateItem(messageId: Long) {
        listOfUpdateItems.add(messageId)
    }

    fun addPendingUpdateConversation(conversationId: Long) {
        listOfUpdateConversations.add(conversationId)
    }

    fun addPendingFetchRangeRevision(conversationId: Long, offset: Int, numberOfMessages: Int) {
        mapOfFetchRangeRevision[conversationId] = Pair(offset, numberOfMessages)
    }

    fun addPendingFetchConversations(conversations: List<ImConversationData>) {
        for (data in conversations) {
            listOfFetchConversations.add(data.getId())
        }
    }

    fun addPendingGetMessagesCount(account: Account) {
        listOfGetMessageCount.add(account)
    }

    fun addPendingSyncItem(im: InstantMessageData) {
        listOfSyncItem.add(im.getId())
    }

    /**
     * Returns the live list, not a copy, so changes made through it alter what the next flush
     * sends.
     */
    fun getListOfFetchConversationsOffset(): CopyOnWriteArrayList<Int> {
        return listOfFetchConversationsOffset
    }

    fun addPendingFetchConversations(offset: Int) {
        listOfFetchConversationsOffset.add(offset)
    }

    fun addPendingSyncItems(listOfMessages: List<InstantMessageData>) {
        for (data in listOfMessages) {
            listOfSyncItem.add(data.getId())
        }
    }

    /**
     * Runs the queued work in a fixed order: new messages, message updates, conversation updates,
     * conversation fetches, offset fetch, range fetches, message counts. A bucket loses only the
     * entries that were sent; entries added meanwhile stay queued.
     */
    fun flushPendingItems(remoteSync: RemoteSync) {
        val imData: IImData = remoteSync.imData
        if (listOfSyncItem.isNotEmpty()) {
            val list = ArrayList<InstantMessageData>()
            val ids = ArrayList(listOfSyncItem)
            for (id in ids) {
                // Ids whose message is no longer found are skipped. If none are found,
                // syncNewMessages still receives an empty list.
                val fetchItem = imData.getMessageById(id)
                if (fetchItem != null) {
                    list.add(fetchItem)
                }
            }
            remoteSync.syncNewMessages(list)
            // Only the ids taken into this batch are removed; ids added meanwhile stay queued.
            listOfSyncItem.removeEach(ids)
        }
        if (listOfUpdateItems.isNotEmpty()) {
            val ids = ArrayList(listOfUpdateItems)
            for (id in ids) {
                remoteSync.updateMessage(imData.getMessageById(id))
            }
            listOfUpdateItems.removeEach(ids)
        }
        if (listOfUpdateConversations.isNotEmpty()) {
            val ids = ArrayList(listOfUpdateConversations)
            for (id in ids) {
                val conversation: ImConversationData? = imData.getConversationById(id)
                if (conversation != null) {
                    remoteSync.updateImConversation(conversation )
                }
            }
            listOfUpdateConversations.removeEach(ids)
        }
        if (listOfFetchConversations.isNotEmpty()) {
            val list = ArrayList<ImConversationData>()
            val ids = ArrayList(listOfFetchConversations)
            for (id in ids) {
                val conversation: ImConversationData? = imData.getConversationById(id)
                if (conversation != null) {
                    list.add(conversation)
                }
            }
            remoteSync.fetchConversations(list)
            listOfFetchConversations.removeEach(ids)
        }
        if (listOfFetchConversationsOffset.isNotEmpty()) {
            // fetch once, starting from the smallest requested offset
            val offsets = ArrayList(listOfFetchConversationsOffset)
            // For example, queued offsets [20, 0, 40] produce one fetchConversations(0), and all
            // three entries are removed.
            val minOffset = offsets.min() ?: 0
            remoteSync.fetchConversations(minOffset)
            listOfFetchConversationsOffset.removeEach(offsets)
        }
        if (mapOfFetchRangeRevision.isNotEmpty()) {
            // Iteration over a ConcurrentHashMap tolerates concurrent changes. Removing by key and
            // value keeps any request replaced during the send. For example, conversation 5 is
            // sent as (0, 20) and replaced by (20, 20) meanwhile; the remove fails and (20, 20)
            // goes out on the next flush.
            for ((key, value) in mapOfFetchRangeRevision) {
                remoteSync.fetchRangeRevision(key, value.first, value.second)
                mapOfFetchRangeRevision.remove(key, value)
            }
        }
        if (listOfGetMessageCount.isNotEmpty()) {
            // Accounts are compared by equals when removed, so one queued copy is removed for each
            // account that was sent.
            val accounts = ArrayList(listOfGetMessageCount)
            for (account in accounts) {
                remoteSync.getMessageCount(account)
            }
            listOfGetMessageCount.removeEach(accounts)
        }
    }

    /** Removes one copy of each sent entry, so copies queued again while sending stay. */
    private fun <T> MutableList<T>.removeEach(sent: List<T>) = sent.forEach { remove(it) }
}
