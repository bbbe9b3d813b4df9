package com.lanvino.common.controller.im.filetransfer

import android.content.Context
import com.lanvino.common.controller.Controllers
import com.lanvino.common.controller.im.ChatApi
import com.lanvino.common.controller.im.storiodb.entities.ImConversationData
import com.lanvino.common.controller.im.storiodb.entities.InstantMessageData
import com.lanvino.common.util.Log
import com.counterpath.sdk.XmppAccount
import com.counterpath.sdk.handler.XmppFileTransferHandler
import java.io.File
import java.util.UUID

/**
 * File and image transfers of XMPP conversations, kept as messages whose status is the kind of
 * transfer (256 outgoing file, 512 outgoing image, 768 incoming file, 1024 incoming image) plus
 * its state (1 offered, 2 accepted, 3 rejected, 4 failed, 17 done).
 */
class FileTransferApi(private val chatApi: ChatApi, private val context: Context) : XmppFileTransferHandler {

    private val imData
        get() = Controllers.get().im.imData

    fun sendImagesAsSingleTransfer(paths: Array<String>, conversation: ImConversationData): Boolean =
            offer(paths, conversation, OUTGOING_IMAGE)

    fun sendFilesAsSingleTransfer(paths: Array<String>, conversation: ImConversationData, asImages: Boolean): Boolean =
            offer(paths, conversation, if (asImages) OUTGOING_IMAGE else OUTGOING_FILE)

    /** Every path must be a readable file; each becomes one offered transfer in the conversation. */
    private fun offer(paths: Array<String>, conversation: ImConversationData, kind: Int): Boolean {
        val files = paths.map { File(it) }
        if (files.isEmpty() || files.any { !it.isFile || !it.canRead() }) {
            Log.w(TAG, "offer: nothing to send")
            return false
        }
        val now = System.currentTimeMillis()
        for (file in files) {
            val message = InstantMessageData.InstantMessageDataBuilder()
                    .setConversationId(conversation.id ?: -1L)
                    .setRemoteAddress(conversation.participants)
                    .setStatus(kind or STATE_OFFERED)
                    .setMessage(file.name)
                    .setExternalId(UUID.randomUUID().toString())
                    .setTime(now)
                    .setModTime(now)
                    .setFilePath(file.absolutePath)
                    .setFileSize(file.length())
                    .createInstantMessageData()
            imData.addMessage(message, conversation.remoteKey)
        }
        return true
    }

    fun acceptMessage(message: InstantMessageData) = setState(message, STATE_ACCEPTED)

    fun rejectMessage(message: InstantMessageData) = setState(message, STATE_REJECTED)

    /** Sends a failed or rejected transfer again. */
    fun retryTransfer(message: InstantMessageData) = setState(message, STATE_OFFERED)

    fun incomingFileIsImage(message: InstantMessageData?) = setKind(message, INCOMING_FILE, INCOMING_IMAGE)

    fun incomingFileIsNotImage(message: InstantMessageData?) = setKind(message, INCOMING_IMAGE, INCOMING_FILE)

    fun clearCacheForAccount(xmppAccount: XmppAccount) {
        Log.d(TAG, "clearCacheForAccount: " + xmppAccount.settings.username)
    }

    private fun setState(message: InstantMessageData, state: Int) {
        val kind = InstantMessageData.getStatusPrefix(message.status)
        if (kind == 0) return
        message.status = kind or state
        message.modTime = System.currentTimeMillis()
        imData.updateMessage(message)
    }

    private fun setKind(message: InstantMessageData?, from: Int, to: Int) {
        if (message == null || InstantMessageData.getStatusPrefix(message.status) != from) return
        message.status = to or (message.status and 0xFF)
        imData.updateMessage(message)
    }

    companion object {
        private const val TAG = "FileTransferApi"
        const val OUTGOING_FILE = 256
        const val OUTGOING_IMAGE = 512
        const val INCOMING_FILE = 768
        const val INCOMING_IMAGE = 1024
        const val STATE_OFFERED = 1
        const val STATE_ACCEPTED = 2
        const val STATE_REJECTED = 3
    }
}
