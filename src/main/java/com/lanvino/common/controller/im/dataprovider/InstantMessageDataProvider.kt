/*
 * Keeps one sorted message list for the open conversation or chat room and publishes it to the UI
 * as a single Flowable. Change events from the conversation store (imData) and the chat room store
 * (chatRoomRepo) are turned into UI items and merged with control requests (new list, load more,
 * clean, filter) pushed through PublishProcessors. Each event then mutates `list` on
 * imExecutorService, which also inserts date dividers, and `shownList()` is emitted. Selection
 * changes go straight out through sourceOfManuallyChangedList. `replay(1).autoConnect()` starts
 * the chain on the first subscriber and hands later subscribers the last list, and
 * setImConversationData must run before paging so conversationId and isChatRoom are set.
 */
package com.lanvino.common.controller.im.dataprovider

import android.annotation.SuppressLint
import android.content.Context
import com.lanvino.common.controller.Controllers
import com.lanvino.common.controller.im.IChatApi
import com.lanvino.common.controller.im.ImData
import com.lanvino.common.controller.im.ImpsUtils
import com.lanvino.common.controller.im.adapter.IDataProviderEvents
import com.lanvino.common.controller.im.articles.ArticleExtractor
import com.lanvino.common.controller.im.roomdb.entities.Message
import com.lanvino.common.controller.im.storiodb.entities.InstantMessageData
import com.lanvino.common.controller.im.storiodb.entities.isJoinedLeavedLocalMessage
import com.lanvino.common.controller.im.storiodb.entities.isTransfer
import com.lanvino.common.uireusable.datatypes.ExtendedConversationData
import com.lanvino.common.uireusable.datatypes.MessageListItemData
import com.lanvino.common.util.Log
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.processors.PublishProcessor
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Store and chat access go through Controllers on every read rather than being cached, so each use
 * sees the current im controller.
 */
open class InstantMessageDataProvider(val mContext: Context, val callback: IDataProviderEvents, private val imExecutorService: ScheduledExecutorService) {
    private val chatApi: IChatApi
        get() = Controllers.get().im.chatApi
    protected val imData: ImData
        get() = Controllers.get().im.imData

    /**
     * Set only when setImConversationData switches conversations.
     */
    var extendedConversationData: ExtendedConversationData? = null
    var isChatRoom: Boolean = false
    /**
     * Set to true when a reload is requested and back to false once the NEW_LIST_EVENT query has
     * returned, before the list is rebuilt.
     */
    var loading: AtomicBoolean = AtomicBoolean(false)

    var articleExtractor: ArticleExtractor
    var hardwiredSession: Boolean = false
    var filter = ""

    /**
     * Ids of deleted or joined/left local messages that came in but were not shown.
     * calculateOffset adds them, so paging offsets still count every stored row. Cleared whenever
     * the list is rebuilt from offset 0.
     */
    private val removedMessagesId = HashSet<Long>()
    protected var list: ArrayList<MessageListItemData> = ArrayList()
    private val selectedIms = java.util.concurrent.CopyOnWriteArrayList<Long>() // read on io threads while the main thread selects
    /**
     * Starts at 0 and replays the latest selected count to each new subscriber.
     */
    private val mSelectedMessageCountObservable = BehaviorSubject.createDefault(0)
    val disposables = CompositeDisposable()
    protected var conversationId = -1L
    var accountId: String = ""

    init {
        val cacheDir = mContext.cacheDir
        articleExtractor = ArticleExtractor(ARTICLE_EXTRACTOR_CACHE_SIZE, cacheDir.absolutePath)
    }

    /**
     * Each source below is a getter, so every read builds a fresh chain. The filter reads
     * isChatRoom and conversationId when an event arrives, so events for another chat, or from the
     * store that does not match the current mode, are dropped.
     */
    private val sourceOfChatRoomAddedMessages: Flowable<Pair<Int, List<MessageListItemData>>>
        get() = imData.chatRoomRepo.onMessagesAddedObservable.toFlowable(BackpressureStrategy.BUFFER)
                .observeOn(Schedulers.from(imExecutorService))
                .filter { messages -> messages.isNotEmpty() && isChatRoom && messages[0].chatId == conversationId }
                .map { oldList -> roomDbListToUIList(oldList) }
                .map { filteredMessages -> Pair(MESSAGES_ADDED_EVENT, filteredMessages) }

    private val sourceOfChatRoomRemovedMessages: Flowable<Pair<Int, List<MessageListItemData>>>
        get() = imData.chatRoomRepo.onMessagesRemovedObservable.toFlowable(BackpressureStrategy.BUFFER)
                .observeOn(Schedulers.from(imExecutorService))
                .filter { messages -> messages.isNotEmpty() && isChatRoom && messages[0].chatId == conversationId }
                .map { oldList -> roomDbListToUIList(oldList) }
                .map { filteredMessages -> Pair(MESSAGES_REMOVED_EVENT, filteredMessages) }

    private val sourceOfChatRoomUpdatedMessages: Flowable<Pair<Int, List<MessageListItemData>>>
        get() = imData.chatRoomRepo.onMessagesUpdatedObservable.toFlowable(BackpressureStrategy.BUFFER)
                .observeOn(Schedulers.from(imExecutorService))
                .filter { messages -> messages.isNotEmpty() && isChatRoom && messages[0].chatId == conversationId }
                .map { oldList -> roomDbListToUIList(oldList) }
                .map { filteredMessages -> Pair(MESSAGES_UPDATED_EVENT, filteredMessages) }

    private val sourceOfChatRoomReadMessages: Flowable<Pair<Int, List<MessageListItemData>>>
        get() = imData.chatRoomRepo.onMessagesReadObservable.toFlowable(BackpressureStrategy.BUFFER)
                .observeOn(Schedulers.from(imExecutorService))
                .filter { messages -> messages.isNotEmpty() && isChatRoom && messages[0].chatId == conversationId }
                .map { oldList -> roomDbListToUIList(oldList) }
                .map { filteredMessages -> Pair(MESSAGES_UPDATED_EVENT, filteredMessages) }

    /**
     * Read receipts for the whole room carry no message items. The unread items already in `list`
     * are marked read in place and sent on as an update, so updateMessages puts each back at its
     * own position.
     */
    private val sourceOfChatRoomRead: Flowable<Pair<Int, List<MessageListItemData>>>
        get() = imData.chatRoomRepo.onRoomReadObservable.toFlowable(BackpressureStrategy.BUFFER)
                .observeOn(Schedulers.from(imExecutorService))
                .filter { isChatRoom && it[0].id == conversationId }
                .map {
                    list.filter { !it.isRead }.apply {
                        forEach {
                            it.isRead = true
                        }
                    }
                }
                .map { filteredMessages -> Pair(MESSAGES_UPDATED_EVENT, filteredMessages) }

    /**
     * Same pattern as the chat room sources, but these listen to the conversation store and only
     * apply when isChatRoom is false.
     */
    private val sourceOfAddedMessages: Flowable<Pair<Int, List<MessageListItemData>>>
        get() = imData.observableOnListMessagesAdded.toFlowable(BackpressureStrategy.BUFFER)
                .observeOn(Schedulers.from(imExecutorService))
                .filter { messages -> messages.isNotEmpty() && !isChatRoom && messages[0].conversationId == conversationId }
                .map { messages -> dbListToUIList(messages) }
                .map { filteredMessages -> Pair(MESSAGES_ADDED_EVENT, filteredMessages) }

    private val sourceOfRemovedMessages: Flowable<Pair<Int, List<MessageListItemData>>>
        get() = imData.observableOnListMessagesRemoved.toFlowable(BackpressureStrategy.BUFFER)
                .observeOn(Schedulers.from(imExecutorService))
                .filter { messages -> messages.isNotEmpty() && !isChatRoom && messages[0].conversationId == conversationId }
                .map { messages -> dbListToUIList(messages) }
                .map { filteredMessages -> Pair(MESSAGES_REMOVED_EVENT, filteredMessages) }

    private val sourceOfUpdatedMessages: Flowable<Pair<Int, List<MessageListItemData>>>
        get() = imData.observableOnListMessageUpdated.toFlowable(BackpressureStrategy.BUFFER)
                .observeOn(Schedulers.from(imExecutorService))
                .filter { messages -> messages.isNotEmpty() && !isChatRoom && messages[0].conversationId == conversationId }
                .map { messages -> dbListToUIList(messages) }
                .map { filteredMessages -> Pair(MESSAGES_UPDATED_EVENT, filteredMessages) }

    private val sourceOfReadMessages: Flowable<Pair<Int, List<MessageListItemData>>>
        get() = imData.observableOnMessagesRead.toFlowable(BackpressureStrategy.BUFFER)
                .observeOn(Schedulers.from(imExecutorService))
                .filter { messages -> messages.isNotEmpty() && !isChatRoom && messages[0].conversationId == conversationId }
                .map { messages -> dbListToUIList(messages) }
                .map { filteredMessages -> Pair(MESSAGES_UPDATED_EVENT, filteredMessages) }

    /**
     * These processors must stay declared above the init block below, because Kotlin initialises
     * properties in source order and they would still be null when `source` is built.
     */
    private val sourceOfNewConversation = PublishProcessor.create<Pair<Int, List<MessageListItemData>>>()
    private val sourceOfLoadedMoreMessages = PublishProcessor.create<Pair<Int, List<MessageListItemData>>>()
    /**
     * Carries the whole list unfiltered and skips the event switch, so selection changes reach the
     * UI without another executor hop.
     */
    private val sourceOfManuallyChangedList = PublishProcessor.create<ArrayList<MessageListItemData>>()

    open val source: Flowable<List<MessageListItemData>>

    init {
        // Every event, from whatever source, is applied one at a time on imExecutorService, so
        // mutations of `list` from the stream are serialised in arrival order.
        source = sourceOfNewConversation.mergeWith(sourceOfLoadedMoreMessages)
                .mergeWith(sourceOfAddedMessages)
                .mergeWith(sourceOfRemovedMessages)
                .mergeWith(sourceOfUpdatedMessages)
                .mergeWith(sourceOfReadMessages)
                .mergeWith(sourceOfChatRoomAddedMessages)
                .mergeWith(sourceOfChatRoomRemovedMessages)
                .mergeWith(sourceOfChatRoomUpdatedMessages)
                .mergeWith(sourceOfChatRoomReadMessages)
                .mergeWith(sourceOfChatRoomRead)
                .observeOn(Schedulers.from(imExecutorService))
                .map {
                    Log.d(TAG, "Event: " + it.first)
                    try {
                        when (it.first) {
                            NEW_LIST_EVENT -> {
                                // Reloads as many messages as are already loaded, at least 50, so
                                // rebuilding after a scroll keeps the same depth. The query runs
                                // before the old list is cleared.
                                val messages = if (isChatRoom) {
                                    getChatRoomMessagesForActiveChatRoom(0, numberOfLoadedMessages())
                                } else {
                                    dbListToUIList(imData.getNMessageWithOffsetForConversation(conversationId, 0, numberOfLoadedMessages()))
                                }
                                loading.set(false)
                                callback.onListLoaded(messages.size)
                                removedMessagesId.clear()
                                // Locks the same monitor as the @Synchronized methods, so a
                                // selection toggle from the main thread can't see a half-cleared
                                // list.
                                synchronized(this@InstantMessageDataProvider) { list.clear() }
                                addMessagesToList(messages, list)
                            }
                            MESSAGES_ADDED_EVENT -> addMessagesToList(it.second, list)
                            MESSAGES_REMOVED_EVENT -> removeMessagesFromList(it.second, list)
                            MESSAGES_UPDATED_EVENT -> updateMessages(it.second, list)
                            MORE_MESSAGES_EVENT -> {
                                val messages = if (isChatRoom) {
                                    // Pages of 50 start after everything already loaded. For
                                    // example, 120 listed messages plus 3 hidden ones give offset
                                    // 123.
                                    getChatRoomMessagesForActiveChatRoom(calculateOffset(), 50)
                                } else {
                                    dbListToUIList(imData.getNMessageWithOffsetForConversation(conversationId, calculateOffset(), 50))
                                }
                                addMessagesToList(messages, list)
                            }
                            CLEAN_LIST -> {
                                synchronized(this@InstantMessageDataProvider) { list.clear() }
                                removedMessagesId.clear()
                            }
                            else -> {
                                Log.d(TAG, "Else event: " + it.first)
                                updateMessages(it.second, list)
                            }
                        }
                    } catch (e: Exception) {
                        // A failure is logged and swallowed, so the current list is still emitted
                        // and the stream never terminates with an error.
                        Log.d(TAG, "Exception: " + e.message)
                    }
                    // With a filter, a new list is emitted and list itself keeps all items.
                    shownList()
                }.mergeWith(sourceOfManuallyChangedList)
                .replay(1)
                .autoConnect()
    }

    /**
     * Divider items are not stored messages and are left out of the count. For example, 30 loaded
     * messages give 50, and 70 give 70.
     */
    private fun numberOfLoadedMessages(): Int {
        val count = list.count { it.msgType != MessageListItemData.MESSAGE_TYPE_DIVIDER }
        return if (count >= 50) count else 50
    }

    val selectedMessagesCount: Int
        get() = selectedIms.size
    val selectedMessageCountObservable: Observable<Int>
        get() = mSelectedMessageCountObservable

    /** The items shown: with a filter, those whose text matches it (case ignored), leaving out items with msgType 5. */
    fun shownList(): List<MessageListItemData> =
            if (filter.isBlank()) list else list.filter { it.message.contains(filter, true) && it.msgType != MessageListItemData.MESSAGE_TYPE_DIVIDER }

    /**
     * Stores the filter and then runs an empty event through the stream, so the filtered list is
     * emitted in executor order after any pending mutations.
     */
    fun filterData(filter: String) {
        this.filter = filter
        sourceOfNewConversation.onNext(Pair(FILTER_LIST_EVENT, emptyList()))
    }

    fun refilter() {
        sourceOfNewConversation.onNext(Pair(FILTER_LIST_EVENT, emptyList()))
    }

    /**
     * With conversationId back at -1, store events stop matching the old conversation. The
     * selection is cleared before the list is emptied.
     */
    fun clean() {
        Log.d(TAG, "Clean")
        conversationId = -1L
        accountId = ""
        clearSelection()
        cleanData()
    }

    private fun cleanData() {
        Log.d(TAG, "CleanData")
        sourceOfNewConversation.onNext(Pair(CLEAN_LIST, ArrayList<MessageListItemData>()))
    }

    /**
     * Nothing happens when the same id and kind are set again, even if the account or session
     * flags differ. Selection is cleared only when the conversation really changes.
     */
    fun setImConversationData(id: Long, hardwiredSession: Boolean, isChatRoom: Boolean, newAccountId: String, extendedConversationData: ExtendedConversationData) {
        Log.d(TAG, "Set Im Conversation: oldId: " + conversationId + ", new id: " + id)
        if ((conversationId != id) || isChatRoom != this.isChatRoom) {
            conversationId = id
            this.extendedConversationData = extendedConversationData
            this.isChatRoom = isChatRoom
            accountId = newAccountId
            clearSelection()
            this.hardwiredSession = hardwiredSession
            reloadConversationMessages()
        }
    }

    @SuppressLint("CheckResult")
    private fun reloadConversationMessages() {
        loading.set(true)
        // The callback fires on the calling thread right away, before the executor runs the
        // reload.
        callback.onListLoading()
        sourceOfNewConversation.onNext(Pair(NEW_LIST_EVENT, emptyList()))
    }

    @SuppressLint("CheckResult")
    fun loadMoreMessages() {
        sourceOfLoadedMoreMessages.onNext(Pair(MORE_MESSAGES_EVENT, emptyList()))
    }


    /**
     * @param messageId - MessageListItemData id used to find message position
     * @return - position of message with same id in messageList, or -1 if not found
     */
    private fun getMessagePosition(messageList: List<MessageListItemData>, messageId: Long): Int {
        for (i in messageList.indices) {
            if (messageId == messageList[i].id)
                return i
        }
        return -1
    }

    /**
     * @param messageList - list in which we need to put additional message
     * @param message - message which must be added to list in corresponding position
     * @return Pair of added MessageListItemData and position to which it was added
     */
    private fun addMessageToTheList(messageList: MutableList<MessageListItemData>, message: MessageListItemData): Pair<MessageListItemData, Int> {
        val position = calculateMessagePosition(messageList, message)
        if (!position.first) {
            if (position.second == -1) {
                messageList.add(message)
            } else {
                messageList.add(position.second, message)
            }
        }
        return Pair(message, position.second)
    }

    /**
     * @param inputList - list of messages which must be added to the output list
     * @param outputList - list where messages from inputList must be added
     */
    @Synchronized
    protected open fun addMessagesToList(inputList: List<MessageListItemData>, outputList: MutableList<MessageListItemData>): java.util.ArrayList<MessageListItemData> {
        val divides = hashSetOf<Long>()

        val added = ArrayList<MessageListItemData>()
        removedMessagesId.addAll(inputList.asSequence().filter { it.deleted || it.isJoinedLeavedLocalMessage() }.map { it.id }.toList())
        for (message in inputList.filter {
            !it.deleted
                    && !it.isJoinedLeavedLocalMessage()
        }) {
            if (outputList.none { it.id == message.id }) {
                addMessageToTheList(outputList, message)
                added.add(message)
                if (message.time > 0) {
                    val divider = ImpsUtils.getLocalMidnightTime(message.time)
                    divides.add(divider)
                }
            }
        }

        divides.filter {
            getMessagePosition(outputList, it) == -1
        }.map {
            MessageListItemData.buildDateDivider(it, mContext)
        }.forEach {
            addMessageToTheList(outputList, it)
        }

        return added
    }

    /**
     * @param inputList - list of messages which must be removed from output list
     * @param outputList - list which must be mutated
     */
    @Synchronized
    private fun removeMessagesFromList(inputList: List<MessageListItemData>, outputList: MutableList<MessageListItemData>) {
        for (message in inputList) {
            val messagePosition = getMessagePosition(outputList, message.id)
            if (messagePosition >= 0) {
                outputList.removeAt(messagePosition)
            }
            if (selectedIms.contains(message.id)) {
                selectedIms.remove(message.id)
                mSelectedMessageCountObservable.onNext(selectedIms.size)
            }
        }
    }

    /**
     * @param inputList - list of messages which must replace (if exists) messages in output list
     * @param outputList - list which must be mutated
     */
    @Synchronized
    fun updateMessages(inputList: List<MessageListItemData>, outputList: MutableList<MessageListItemData>) {
        inputList.map {
            Pair(it, getMessagePosition(outputList, it.id))
        }.filter {
            it.second >= 0
        }.forEach {
            val message = it.first
            val messagePosition = it.second
            message.oldMessage = outputList.removeAt(messagePosition)
            message?.oldMessage?.apply {
                message.selected = this.selected
            }
            outputList.add(messagePosition, message)
        }
    }

    /**
     * If converting any element throws, the whole batch becomes an empty list.
     */
    private fun dbListToUIList(oldLIst: List<InstantMessageData>): List<MessageListItemData> {
        var list: List<MessageListItemData> = emptyList()
        try {
            list = oldLIst.map { MessageListItemData(it, mContext) }
        } catch (e: Exception) {
            Log.e(TAG, "Exception while parsing list: " + e.message)
        }
        return list
    }

    private fun roomDbListToUIList(oldLIst: List<Message>): List<MessageListItemData> {
        var list: List<MessageListItemData> = emptyList()
        try {
            list = oldLIst.map { MessageListItemData(it, mContext) }
        } catch (e: Exception) {
            Log.e(TAG, "Exception while parsing list: " + e.message)
        }
        return list
    }

    /**
     * An empty page after offset 0 is replaced by a single "no more messages" divider, while an
     * empty first page stays empty.
     */
    protected open fun getChatRoomMessagesForActiveChatRoom(offset: Int, numberOfLoadedMessages: Int): List<MessageListItemData> {
        var groupedMessages = roomDbListToUIList(imData.chatRoomRepo.getNMessageWithOffsetForChat(conversationId, offset, numberOfLoadedMessages))
        if (groupedMessages.isEmpty()) {
            groupedMessages = if (offset > 0) listOf(MessageListItemData.buildNoMoreMessagesDivider(mContext)) else emptyList()
        }
        return groupedMessages
    }

    /**
     * @param messageList - list where message should be added
     * @param message - message which should be added to the list
     * @return Pair : firstFlag - if true, the message was already inside list, if false - the message was added new
     *                secondInt - index of added (or already inside) message in the mutable list
     */
    private fun calculateMessagePosition(messageList: List<MessageListItemData>, message: MessageListItemData): Pair<Boolean, Int> {
        if (messageList.isEmpty()) return Pair(false, 0)
        // firstFlag - if true, the message was already inside list, if false - the message was added new
        // secondInt - index of added (or already inside) message in the mutable list
        val lastMessageInList = messageList[messageList.size - 1]

        return if (message > lastMessageInList) {
            Pair(false, -1)
        } else {

            var start = 0
            var end = messageList.size - 1

            while (start <= end) {
                val mid = (start + end) / 2
                if (message > messageList[mid]) {
                    start = mid + 1
                } else if (message < messageList[mid]) {
                    end = mid - 1
                } else {
                    return Pair(messageList[mid].id == message.id, mid)
                }
            }
            return Pair(false, end + 1)
        }
    }

    @Synchronized
    fun toggleSelection(id: Long) {
        list.firstOrNull { it.id == id }?.apply {
            this.selected = !this.selected
            if (this.selected) {
                selectedIms.add(id)
            } else {
                selectedIms.remove(id)
            }
            mSelectedMessageCountObservable.onNext(selectedIms.size)
            sourceOfManuallyChangedList.onNext(list)
        }
    }

    @Synchronized
    fun setSelectedIms(ids: LongArray) {
        ids.forEach { id ->
            list.firstOrNull { it.id == id }?.apply {
                this.selected = true
                selectedIms.add(this.id)
            }
        }
        sourceOfManuallyChangedList.onNext(list)
        mSelectedMessageCountObservable.onNext(selectedIms.size)
    }

    fun isSelected(id: Long): Boolean = list.firstOrNull { it.id == id }?.selected ?: false

    @Synchronized
    fun clearSelection() {
        list.forEach { it.selected = false }
        selectedIms.clear()
        sourceOfManuallyChangedList.onNext(list)
        mSelectedMessageCountObservable.onNext(selectedIms.size)
    }

    @SuppressLint("CheckResult")
    fun setVisibleMessages(firstVisibleItemPosition: Int, lastVisibleItemPosition: Int) {
        // The visible-range work runs on the same executor as the list events, so it is ordered
        // with them.
        imExecutorService.execute(SetVisibleMessagesTask(this, lastVisibleItemPosition, firstVisibleItemPosition))
    }

    /**
     * Counts the listed messages (without msg type 5 items) plus the messages that were removed
     * from the list, so the count matches the stored messages.
     * @return - offset for imData.getNMessageWithOffsetForConversation
     */
    private fun calculateOffset(): Int {
        val offset = list.filter {
            it.msgType != MessageListItemData.MESSAGE_TYPE_DIVIDER
        }.size
        return offset + removedMessagesId.size
    }

    @SuppressLint("CheckResult")
    fun accept(messageListItemData: MessageListItemData) {
        // The stored message is looked up by id on the executor rather than on the calling thread.
        imExecutorService.execute {
            val message = imData.getMessageById(messageListItemData.id)
            chatApi.acceptMessage(message)
        }
    }

    @SuppressLint("CheckResult")
    fun reject(messageListItemData: MessageListItemData) {
        imExecutorService.execute {
            val message = imData.getMessageById(messageListItemData.id)
            chatApi.rejectMessage(message)
        }
    }

    fun retry(messageListItemData: MessageListItemData) {
        imExecutorService.execute {
            // The retry happens only if a stored message with that id still exists.
            imData.getMessageById(messageListItemData.id)?.apply {
                chatApi.retryTransfer(this)
            }
        }
    }

    fun isEmpty() = list.isEmpty()

    @SuppressLint("CheckResult")
    fun incomingFileIsNotImage(messageListItemData: MessageListItemData) {

        // The store call is made only when the item's status is not 785.
        if (messageListItemData.status != 785) {
            imExecutorService.execute {
                val message = imData.getMessageById(messageListItemData.id)
                chatApi.incomingFileIsNotImage(message)
            }
        }

    }

    @SuppressLint("CheckResult")
    fun incomingFileIsImage(messageListItemData: MessageListItemData) {

        // The store call is made only when the item's status is not 1041.
        if (messageListItemData.status != 1041) {

            imExecutorService.execute {
                val message = imData.getMessageById(messageListItemData.id)
                chatApi.incomingFileIsImage(message)
            }
        }

    }

    /**
     * Holds the joined text, plus whether selected file transfer messages were left out of it.
     */
    data class GetSelectedMessagesAsStringResult(
            val text: String,
            val someWereSkipped: Boolean
    )

    fun hasTransferMessagesInSelection(): Boolean {

        return getSelectedMessages().any {
            it.isTransfer
        }
    }

    fun deleteSelectedMessages() {
        // Chat room lookups use blockingGet, so they run on the io scheduler, and the subscription
        // is kept in `disposables`. The conversation store path runs on the caller's thread.
        if (isChatRoom) {
            disposables.add(Observable.fromCallable { getSelectedChatRoomMessages() }
                    .subscribeOn(Schedulers.io())
                    .observeOn(Schedulers.io())
                    .subscribe(
                            { messages ->
                                imData.chatRoomRepo.deleteMessages(messages)
                            },
                            { throwable ->
                                Log.e(TAG, "deleteSelectedMessages: " + throwable.message)
                            }
                    ))
        } else {
            imData.removeBulkMessages(getSelectedMessages())
        }
    }

    /**
     * Selected ids with no stored message are dropped.
     */
    private fun getSelectedMessages(): List<InstantMessageData> {
        return selectedIms.mapNotNull { id ->
            imData.getMessageById(id)
        }
    }

    val selectedFileTransferMessages: List<InstantMessageData>
        get() = getSelectedMessages().filter { it.isTransfer }

    private fun getSelectedNonFileTransferMessages(): List<InstantMessageData> {
        return getSelectedMessages().filter { !it.isTransfer }
    }

    private fun getSelectedChatRoomMessages(): List<Message> {
        return selectedIms.mapNotNull { id ->
            imData.chatRoomRepo.getMessageById(id).blockingGet()
        }
    }

    /**
     * Chat room text is ordered by ChatRoomMessageOrder and never reports skipped items.
     * Conversation text leaves out transfers, is ordered by MessageOrder, and sets someWereSkipped
     * when any selected message is a transfer. Lines are joined with the platform line separator.
     */
    val selectedMessagesAsString: GetSelectedMessagesAsStringResult
        get() = if (isChatRoom) {
            val text = getSelectedChatRoomMessages()
                    .sortedWith(ChatRoomMessageOrder())
                    .map { it.text }
                    .joinToString(System.lineSeparator())

            GetSelectedMessagesAsStringResult(text, false)
        } else {
            val nonFileTransferMessages = getSelectedNonFileTransferMessages()

            val text = nonFileTransferMessages
                    .sortedWith(MessageOrder())
                    .map { it.message }
                    .joinToString(System.lineSeparator())

            val someWereSkipped = selectedFileTransferMessages.any()
            
            GetSelectedMessagesAsStringResult(text, someWereSkipped)
        }

    companion object {
        const val TAG = "InstantMessageDataProvider"
        /**
         * Only NEW_LIST_EVENT, MESSAGES_ADDED_EVENT, MESSAGES_REMOVED_EVENT,
         * MESSAGES_UPDATED_EVENT, MORE_MESSAGES_EVENT and CLEAN_LIST have branches in the event
         * switch. Any other code, this one included, takes the else branch.
         */
        const val FILTER_LIST_EVENT = 6
        const val MESSAGES_REMOVED_EVENT = 2
        const val MESSAGES_ADDED_EVENT = 1
        const val NEW_LIST_EVENT = 0
        private const val MESSAGES_UPDATED_EVENT = 3
        private const val MORE_MESSAGES_EVENT = 4
        private const val CLEAN_LIST = 5
        private const val ARTICLE_EXTRACTOR_CACHE_SIZE = 50
    }
}
