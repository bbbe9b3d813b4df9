/*
 * Mirrors local instant-message changes to remote storage. On construction it subscribes to each
 * change stream of IImData, but only when RemoteSyncUtil.checkFeature() allows it. Each event goes
 * to a method that keeps only items passing syncMe() and then calls IImRemoteStorage. Deletions
 * are sent as updates with the deleted flag set, not as removals. All subscriptions live in one
 * CompositeDisposable, which destroy() disposes, so the owner must call destroy to stop
 * forwarding.
 */
package com.lanvino.common.controller.im

import com.lanvino.common.controller.im.storiodb.entities.ImConversationData
import com.lanvino.common.controller.im.storiodb.entities.InstantMessageData
import com.lanvino.common.controller.remotesync.RemoteSyncUtil
import com.lanvino.common.util.Log

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

class RemoteStorageImDataObserver(val imData: IImData, private val remoteStorage: IImRemoteStorage) {


    private val disposables = CompositeDisposable()

    private var conversationsTempList: ArrayList<ImConversationData> = ArrayList()

    val TAG = "RemoteStorageImDataObserver"

    init {
        createRemoteSourceObservers()
    }

    /**
     * Disposing is final: any disposable added afterwards is disposed at once, so a destroyed
     * observer cannot be reused.
     */
    fun destroy() {
        disposables.dispose()
    }

    private fun createRemoteSourceObservers() {
        // If the feature check fails, no subscription is made and the observer stays inert for its
        // whole life. The check runs only once, from init.
        if (RemoteSyncUtil.checkFeature()) {
            disposables.clear()
            // subscribeOn(Schedulers.io()) moves subscription work to the io pool. Each error
            // handler only logs, and an error ends that one stream's subscription while the other
            // streams keep running.
            disposables.add(imData.observableOnListMessagesAdded
                    .subscribeOn(Schedulers.io())
                    .subscribe(
                            { remoteSyncMessage(it) },
                            { Log.e(TAG, "Throwable ${it.message}") }))
            disposables.add(imData.observableOnListMessagesRemoved
                    .subscribeOn(Schedulers.io())
                    .subscribe(
                            { imDataList -> remoteRemoveMessage(imDataList) },
                            { Log.e(TAG, "Throwable ${it.message}") }))
            disposables.add(imData.observableOnConversationAdded
                    .subscribeOn(Schedulers.io())
                    .subscribe(
                            { data -> remoteAddConversation(data) },
                            { Log.e(TAG, "Throwable ${it.message}") }))
            disposables.add(imData.observableOnConversationUpdated
                    .subscribeOn(Schedulers.io())
                    .subscribe(
                            { data -> remoteUpdateConversation(data) },
                            { Log.e(TAG, "Throwable ${it.message}") }))
            disposables.add(imData.observableOnConversationRemove
                    .subscribeOn(Schedulers.io())
                    .subscribe(
                            { data -> remoteDeleteConversation(data) },
                            { Log.e(TAG, "Throwable ${it.message}") }))
            disposables.add(imData.observableOnListMessageUpdated
                    .subscribeOn(Schedulers.io())
                    .subscribe(
                            { imMessages -> remoteUpdateMessage(imMessages) },
                            { Log.e(TAG, "Throwable ${it.message}") }))
            disposables.add(imData.observableOnMessagesRead
                    .subscribeOn(Schedulers.io())
                    .subscribe(
                            { imMessages -> remoteMarkMessagesRead(imMessages) },
                            { Log.e(TAG, "Throwable ${it.message}") }
                    ))
        }
    }


    /**
     * A new message is pushed only when syncMe() and isSyncable both hold. A message failing
     * either check is skipped without any log.
     */
    private fun remoteSyncMessage(listIm: List<InstantMessageData>) {
        for (im in listIm.filter { it.syncMe() && it.isSyncable }) {
            remoteStorage.syncNewMessage(im)
        }
    }

    /**
     * A removed message is not deleted remotely. The local object is flagged deleted and sent as
     * an update, and isSyncable is not checked here.
     */
    private fun remoteRemoveMessage(listIm: List<InstantMessageData>) {
        for (im in listIm.filter { it.syncMe() }) {
            im.deleted = true
            remoteStorage.updateMessage(im)
        }
    }

    /**
     * Read state is sent as an ordinary message update. Only syncMe() filters the list.
     */
    private fun remoteMarkMessagesRead(listIm: List<InstantMessageData>) {
        for (im in listIm.asSequence().filter { it.syncMe() }) {
            remoteStorage.updateMessage(im)
        }
    }

    private fun remoteUpdateConversation(conversation: ImConversationData) {
        if (conversation.syncMe()) {
            remoteStorage.updateImConversation(conversation)
        }
    }

    /**
     * An added conversation goes through the same update call as a changed one, so the remote side
     * must accept both.
     */
    private fun remoteAddConversation(conversation: ImConversationData) {
        if (conversation.syncMe()) {
            remoteStorage.updateImConversation(conversation)
        }
    }

    /**
     * The deleted flag is set on the shared conversation object itself before it is sent.
     */
    private fun remoteDeleteConversation(conversation: ImConversationData) {
        if (conversation.syncMe()) {
            conversation.setDeleted(true)
            remoteStorage.updateImConversation(conversation)
        }
    }

    /**
     * Updates split on isAlreadySynced. A message that was skipped when it was added is created
     * remotely the first time an update passes the filter, and later updates go through
     * updateMessage.
     */
    private fun remoteUpdateMessage(listIm: List<InstantMessageData>) {
        for (im in listIm.asSequence().filter { it.syncMe() && it.isSyncable }) {
            if (!im.isAlreadySynced) {
                remoteStorage.syncNewMessage(im)
            } else {
                remoteStorage.updateMessage(im)
            }
        }
    }
}
