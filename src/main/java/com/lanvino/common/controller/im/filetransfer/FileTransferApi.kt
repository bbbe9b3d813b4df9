/*
 * Connects the SDK's file transfer to the message store. An outgoing send becomes one SDK transfer
 * carrying one item and one message per file, and an incoming offer becomes messages in the
 * sender's conversation. Later item state and progress events find their message again through the
 * external id built from the transfer handle and the item handle. The transfers map links each
 * such id to its transfer so accept, reject and retry can reach it; an entry is added when an item
 * is offered and removed when the item ends in any state but accepted.
 */
package com.lanvino.common.controller.im.filetransfer

import android.content.Context
import android.os.Environment
import com.lanvino.common.controller.Controllers
import com.lanvino.common.controller.im.BuddyKeyUtils
import com.lanvino.common.controller.im.ChatApi
import com.lanvino.common.controller.im.chatroom.getUserAtDomain
import com.lanvino.common.controller.im.getAccount
import com.lanvino.common.controller.im.storiodb.entities.ImConversationData
import com.lanvino.common.controller.im.storiodb.entities.InstantMessageData
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.util.Log
import com.counterpath.sdk.XmppAccount
import com.counterpath.sdk.XmppApiFileTransfer
import com.counterpath.sdk.XmppFileTransfer
import com.counterpath.sdk.handler.XmppFileTransferHandler
import com.counterpath.sdk.pb.Xmppfiletransfer
import com.counterpath.sdk.pb.Xmppfiletransfer.XmppFileTransferEvents
import java.io.File
import java.util.concurrent.ConcurrentHashMap

/**
 * File and image transfers of XMPP conversations over the SDK's file transfer, kept as messages
 * whose status is the kind of transfer (256 outgoing file, 512 outgoing image, 768 incoming file,
 * 1024 incoming image) plus its state (1 offered, 2 accepted, 3 rejected, 4 failed, 17 done); the
 * percent carried is the message's transfer state. A message's external id names its transfer and
 * item, "FT-<transfer>-<item>". Accepted files are written to the app's downloads folder.
 */
class FileTransferApi(private val chatApi: ChatApi, private val context: Context) : XmppFileTransferHandler {

    /**
     * Read on each use rather than kept, so it always follows the controllers' current imData.
     */
    private val imData
        get() = Controllers.get().im.imData

    /** The transfers under way, by the external id of each of their messages. */
    private val transfers = ConcurrentHashMap<String, XmppFileTransfer>()

    fun sendImagesAsSingleTransfer(paths: Array<String>, conversation: ImConversationData): Boolean =
            offer(paths, conversation, OUTGOING_IMAGE)

    fun sendFilesAsSingleTransfer(paths: Array<String>, conversation: ImConversationData, asImages: Boolean): Boolean =
            offer(paths, conversation, if (asImages) OUTGOING_IMAGE else OUTGOING_FILE)

    /** Every path must be a readable file; they go to the conversation's peer as one transfer, each file a message. */
    private fun offer(paths: Array<String>, conversation: ImConversationData, kind: Int): Boolean {
        val files = paths.map { File(it) }
        val account = conversation.getAccount(Controllers.get().accounts)?.sdkXmppAccount
        // Nothing is sent when the account is missing, the list is empty, or any single path is
        // not a readable file; false tells the caller nothing was queued.
        if (account == null || files.isEmpty() || files.any { !it.isFile || !it.canRead() }) {
            Log.w(TAG, "offer: nothing to send")
            return false
        }
        // One transfer to the conversation's peer carries every file, with the address taken from
        // the participants key.
        val transfer = newTransfer(account, BuddyKeyUtils.getImAdressFromNewBuddyKey(conversation.participants))
        // All messages of one send share the same time.
        val now = System.currentTimeMillis()
        for (file in files) {
            val message = InstantMessageData.InstantMessageDataBuilder()
                    .setConversationId(conversation.id ?: -1L)
                    .setRemoteAddress(BuddyKeyUtils.getImAdressFromNewBuddyKey(conversation.participants))
                    .setStatus(kind or STATE_OFFERED)
                    .setMessage(file.name)
                    .setExternalId(add(transfer, file))
                    .setTime(now)
                    .setModTime(now)
                    .setFilePath(file.absolutePath)
                    .setFileSize(file.length())
                    .createInstantMessageData()
            // Messages are stored before start, so state events raised once the transfer starts
            // can find them by external id.
            imData.addMessage(message, conversation.remoteKey)
        }
        transfer.start()
        return true
    }

    private fun newTransfer(account: XmppAccount, to: String): XmppFileTransfer =
            XmppApiFileTransfer.get(account).newFileTransfer().also { it.addParticipant(to) }

    /** Adds the file to the transfer; gives the external id of its message. */
    private fun add(transfer: XmppFileTransfer, file: File): String {
        // The item handle from addFileTransferItem becomes the part after the last '-' of the
        // external id, which itemOf reads back.
        val externalId = externalId(transfer, transfer.addFileTransferItem(file.absolutePath))
        transfers[externalId] = transfer
        return externalId
    }

    /** Accepts an offered incoming file into the downloads folder (under a new name when one is taken). */
    fun acceptMessage(message: InstantMessageData) {
        // An unknown external id, for example after the item ended or after clearCacheForAccount,
        // only logs a warning.
        val transfer = transfers[message.externalId] ?: return Log.w(TAG, "acceptMessage: no transfer")
        // The !! throws when the app's external files folder is unavailable.
        val folder = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)!!
        val name = File(message.message)
        var target = File(folder, name.name)
        var copy = 0
        // On a name clash, with "photo.jpg" and "photo-1.jpg" present, the file becomes
        // "photo-2.jpg"; a name without an extension gets no dot, as in "notes-1".
        while (target.exists()) target = File(folder, "${name.nameWithoutExtension}-${++copy}" + if (name.extension.isEmpty()) "" else ".${name.extension}")
        // The target path is stored before accepting, so the message already points to where the
        // SDK will write.
        message.filePath = target.absolutePath
        imData.updateMessage(message)
        transfer.acceptItem(itemOf(message), target.absolutePath)
    }

    fun rejectMessage(message: InstantMessageData) {
        // Logs a warning when no transfer is known for the message.
        transfers[message.externalId]?.rejectItem(itemOf(message)) ?: Log.w(TAG, "rejectMessage: no transfer")
    }

    /** Offers a failed or rejected outgoing file again, in a transfer of its own. */
    fun retryTransfer(message: InstantMessageData) {
        val account = imData.getConversationById(message.conversationId)?.getAccount(Controllers.get().accounts)?.sdkXmppAccount
        val file = File(message.filePath ?: "")
        // Only an outgoing message whose account still exists and whose file is still on disk is
        // offered again.
        if (!message.isOutgoing || account == null || !file.isFile) return Log.w(TAG, "retryTransfer: cannot send again")
        val transfer = newTransfer(account, message.remoteAddress)
        // The old id is dropped and replaced, so late events from the old transfer no longer match
        // this message.
        transfers.remove(message.externalId)
        message.externalId = add(transfer, file)
        // setState also stores the new external id, since it writes the whole message.
        setState(message, STATE_OFFERED)
        transfer.start()
    }

    /**
     * Switches an incoming message between the file and image kinds while keeping its state; a
     * null message, or one of another kind, is left alone.
     */
    fun incomingFileIsImage(message: InstantMessageData?) = setKind(message, INCOMING_FILE, INCOMING_IMAGE)

    fun incomingFileIsNotImage(message: InstantMessageData?) = setKind(message, INCOMING_IMAGE, INCOMING_FILE)

    fun clearCacheForAccount(xmppAccount: XmppAccount) {
        // Drops every transfer whose account equals the given one, whatever its items' state;
        // their messages are left unchanged.
        transfers.values.removeAll { it.api.account == xmppAccount }
    }

    /** Each offered file becomes an incoming file message in the conversation with the sender (made when there is none). */
    override fun onNewFileTransfer(transfer: XmppFileTransfer, e: XmppFileTransferEvents.NewFileTransferEvent) {
        val accountId = transfer.api.account.getUserAtDomain()
        // The conversation key is built from the account and the sender's address; a type 1
        // conversation with that key is created when missing, named after the buddy if one is
        // known.
        val key = BuddyKeyUtils.getNewBuddyKey(EAccountType.Xmpp, accountId, e.remoteAddress)
        if (imData.getConversationByRemoteKeyAndType(key, 1) == null) {
            imData.addConversation(ImConversationData.ImConversationDataBuilder()
                    .setAccountId(accountId)
                    .setDisplayName(Controllers.get().buddy.getBuddyByNewKey(key)?.displayName ?: "")
                    .setModTime(System.currentTimeMillis())
                    .setType(1)
                    .setParticipants(key)
                    .setRemoteKey(key)
                    .createImConversationData())
        }
        val now = System.currentTimeMillis()
        // Each offered item gets its own message and external id, and all of them share one time.
        for (item in e.items) {
            val externalId = externalId(transfer, item.handle)
            transfers[externalId] = transfer
            imData.addMessage(InstantMessageData.InstantMessageDataBuilder()
                    .setRemoteAddress(e.remoteAddress)
                    .setStatus(INCOMING_FILE or STATE_OFFERED)
                    .setMessage(item.fileName)
                    .setExternalId(externalId)
                    .setTime(now)
                    .setModTime(now)
                    .setFileSize(item.fileSize)
                    .createInstantMessageData(), key)
        }
    }

    override fun onFileTransferItemState(transfer: XmppFileTransfer, e: XmppFileTransferEvents.FileTransferItemStateEvent) {
        val externalId = externalId(transfer, e.item)
        // Events for items that have no stored message are ignored.
        val message = imData.getMessageByExternalId(externalId) ?: return
        // Any other SDK item state leaves the message untouched.
        val state = when (e.state) {
            Xmppfiletransfer.ItemState_Accepted -> STATE_ACCEPTED
            Xmppfiletransfer.ItemState_Rejected -> STATE_REJECTED
            Xmppfiletransfer.ItemState_Failed -> STATE_FAILED
            Xmppfiletransfer.ItemState_Done -> STATE_DONE
            else -> return
        }
        // Only accepted items stay in the map; after any other end, a later accept or reject of
        // that message only logs a warning.
        if (state != STATE_ACCEPTED) transfers.remove(externalId)
        setState(message, state)
    }

    override fun onFileTransferItemProgress(transfer: XmppFileTransfer, e: XmppFileTransferEvents.FileTransferItemProgressEvent) {
        val message = imData.getMessageByExternalId(externalId(transfer, e.item)) ?: return
        // The percent is stored as fileTransferState unchanged, and the status is not touched.
        message.fileTransferState = e.percent
        imData.updateMessage(message)
    }

    private fun externalId(transfer: XmppFileTransfer, item: Int) = "FT-${transfer.handle()}-$item"

    /**
     * Reads the item handle back from the external id; for example, "FT-7-3" gives 3.
     */
    private fun itemOf(message: InstantMessageData) = message.externalId.substringAfterLast('-').toInt()

    private fun setState(message: InstantMessageData, state: Int) {
        val kind = InstantMessageData.getStatusPrefix(message.status)
        // When getStatusPrefix gives 0, nothing changes. Otherwise the kind is kept and the state
        // replaced; for example, kind 512 with STATE_DONE gives 529.
        if (kind == 0) return
        message.status = kind or state
        message.modTime = System.currentTimeMillis()
        imData.updateMessage(message)
    }

    private fun setKind(message: InstantMessageData?, from: Int, to: Int) {
        if (message == null || InstantMessageData.getStatusPrefix(message.status) != from) return
        // status and 0xFF keeps the state: 770 (768 or 2) switched to 1024 becomes 1026.
        message.status = to or (message.status and 0xFF)
        imData.updateMessage(message)
    }

    /**
     * Kinds are multiples of 256 and states stay below 256, so "kind or state" packs both into one
     * status and "and 0xFF" recovers the state.
     */
    companion object {
        private const val TAG = "FileTransferApi"
        const val OUTGOING_FILE = 256
        const val OUTGOING_IMAGE = 512
        const val INCOMING_FILE = 768
        const val INCOMING_IMAGE = 1024
        const val STATE_OFFERED = 1
        const val STATE_ACCEPTED = 2
        const val STATE_REJECTED = 3
        const val STATE_FAILED = 4
        const val STATE_DONE = 17
    }
}
