/*
 * Builds one row of a chat message list, either from one of two stored message entities or as a
 * synthetic date or end-of-history divider. Each entity constructor copies the stored fields and
 * derives the row type from the numeric status. It fills file details when a file path is present,
 * then formats the date and time strings from the timestamp. Article previews are attached later
 * through addArticleResult, after which containsArticle reports whether one can be shown. Rows
 * order by timestamp alone, so a divider stamped at local midnight sorts ahead of that day's later
 * messages.
 */
package com.lanvino.common.uireusable.datatypes

import android.content.Context
import android.graphics.Bitmap
import android.text.TextUtils
import android.text.format.DateUtils
import com.lanvino.common.R
import com.lanvino.common.controller.im.ImpsUtils
import com.lanvino.common.controller.im.articles.ArticleResult
import com.lanvino.common.controller.im.filetransfer.FileTransferApi
import com.lanvino.common.controller.im.filetransfer.FileTransferUtils
import com.lanvino.common.controller.im.roomdb.entities.Message
import com.lanvino.common.controller.im.roomdb.entities.MessageReadState
import com.lanvino.common.controller.im.storiodb.entities.InstantMessageData
import com.lanvino.common.controller.im.storiodb.entities.getStatusPrefix
import com.lanvino.common.controller.im.util.ImHelper
import com.lanvino.common.mdm.Factories
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date

class MessageListItemData : Comparable<MessageListItemData> {
    var selected = false
    var jid = ""
    var participantName = ""
    var dateString = ""
    var timeString = ""
    var articleDetails: String? = null
    var articlePhotoUrl: String? = null
    var articleTitle: String? = null
    var articleUrl = ""
    var avatar: Bitmap? = null
    var isRead = true
    var externalId = ""
    var oldMessage: MessageListItemData? = null
    /**
     * Stays -1 for divider rows, which no entity fills.
     */
    var conversationId = -1L
    var buddyVisible = false
    var filePath: String? = ""
    var fileName: String? = ""
    var fileSize: String? = ""
    var fileExtension: String? = ""
    /**
     * Divider rows keep -1 because the first constructor never assigns a status.
     */
    var status = -1
    var displayName: String? = null
    var roomInviteName = ""
    var roomInviteJid = ""

    var id: Long = 0
    var time: Long = 0
    var msgType: Int = 0
    var message: String = ""
    lateinit var context: Context
    var modTime: Long = 0
    var error: Boolean = false
    var isVccsInviteLink: Boolean = false
    var isRoomInviteLink: Boolean = false
    var checkedForArticle: Boolean = false
    var isOutgoingRoomInvite: Boolean = false
    var deleted: Boolean = false
    var fileTransferProgress: Int = 0
    var isRoom: Boolean = false

    /**
     * A negative time marks the end-of-history row. Its message is the localized no-more-messages
     * text and its dateString stays empty. Otherwise message carries the formatted date.
     * calculateDateFormat runs before context is set, which works because it reads only time.
     */
    constructor(id: Long, time: Long, msgType: Int, context: Context) {
        this.id = id
        this.time = time
        this.msgType = msgType
        message = if (time < 0) {
            context.resources.getString(R.string.tNoMoreMessages)
        } else {
            calculateDateFormat()
            dateString
        }
        this.isRead = true
        this.context = context
    }

    constructor(imData: InstantMessageData, context: Context) {
        // The !! assertions throw if the entity has no id or conversation id yet.
        id = imData.id!!
        conversationId = imData.conversationId!!
        status = imData.status
        // status is assigned on the line above because getTypeFromStatus calls getStatusPrefix()
        // on this row, not on its parameter.
        msgType = getTypeFromStatus(imData.status)
        this.context = context
        time = imData.time
        modTime = imData.modTime
        // Local notes (a group's) are formatted as a room's are.
        message = if (msgType == MESSAGE_TYPE_LOCAL) ImHelper.formatLocalMessage(context, imData.message) else imData.message
        participantName = imData.remoteAddress
        jid = imData.remoteAddress
        // Only statuses 3 and 5 count as errors, and isOutgoing still treats both as outgoing.
        error = imData.status == 3 ||
                imData.status == 5
        isRead = imData.isRead
        externalId = imData.externalId
        filePath = imData.filePath
        // For a path ending in report.pdf this gives fileName report.pdf and fileExtension pdf.
        // File rows are also marked as already checked for an article.
        if (!TextUtils.isEmpty(filePath)) {
            val file: File = Factories.getIOFactory().newFile(filePath!!)
            fileName = file.name
            fileExtension = file.extension
            fileSize = FileTransferUtils.readableFileSize(imData.fileSize)
            checkedForArticle = true
        }
        deleted = imData.deleted
        fileTransferProgress = imData.fileTransferState
        // Runs last because it reads time, which is assigned above.
        calculateDateFormat()
    }

    constructor(imData: Message, context: Context) {
        this.context = context
        id = imData.id
        conversationId = imData.chatId
        status = imData.status
        // Same ordering need as in the other constructor: status must be set before the type is
        // derived.
        msgType = getTypeFromStatus(imData.status)
        if (msgType == MESSAGE_TYPE_LOCAL) {
            message = ImHelper.formatLocalMessage(context, imData.text)
        } else {
            message = imData.text
        }
        this.context = context
        time = imData.creationTime
        modTime = imData.modificationTime
        participantName = imData.remoteAddress
        jid = imData.remoteAddress
        error = imData.status == 3 ||
                imData.status == 5
        // Only incoming rows can be unread; outgoing, local and transfer rows count as read
        // whatever readState holds.
        isRead = (imData.readState == MessageReadState.READ || msgType != MESSAGE_TYPE_INCOMING)
        externalId = imData.externalId
        filePath = imData.filePath
        if (!TextUtils.isEmpty(filePath)) {
            val file: File = Factories.getIOFactory().newFile(filePath!!)
            fileName = file.name
            fileExtension = file.extension
            fileSize = FileTransferUtils.readableFileSize(imData.fileSize)
            checkedForArticle = true
        }
        deleted = imData.deleted
        fileTransferProgress = imData.fileProgress
        // Only rows built from this entity are flagged as room rows; the other constructor leaves
        // isRoom false.
        isRoom = true
        calculateDateFormat()
    }

    /**
     * Statuses 1 to 6 are outgoing, including the failed states 3 and 5, and so are outgoing file
     * (256) and image (512) transfers in any state.
     */
    fun isOutgoing(): Boolean {
        return status == 2 ||
                status == 3 ||
                status == 6 ||
                status == 1 ||
                status == 4 ||
                status == 5 ||
                getStatusPrefix() == FileTransferApi.OUTGOING_FILE ||
                getStatusPrefix() == FileTransferApi.OUTGOING_IMAGE
    }

    /**
     * Statuses 10 to 12 are incoming. Transfer statuses with a prefix fall outside this set.
     */
    fun isIncoming(): Boolean {
        return status == 11 ||
                status == 10 ||
                status == 12
    }

    fun isLocal(): Boolean {
        // Uses the same status value that getTypeFromStatus maps to MESSAGE_TYPE_LOCAL.
        return status == 20
    }

    private fun calculateDateFormat() {
        val sdf = SimpleDateFormat("HH:mm")
        // Minimum resolution is a day, so two times on the same day give the same dateString.
        // FORMAT_SHOW_DATE makes older times show a date rather than a count. timeString is the
        // 24-hour clock in the device time zone, e.g. 14:05.
        val relTime = DateUtils.getRelativeTimeSpanString(time, System.currentTimeMillis(), DateUtils.DAY_IN_MILLIS, DateUtils.FORMAT_SHOW_DATE)
        dateString = relTime as String
        timeString = sdf.format(Date(time))
    }

    fun containsArticle(): Boolean {
        // False until addArticleResult supplies both a url and a title, since articleUrl starts
        // empty and articleTitle starts null.
        return !TextUtils.isEmpty(articleUrl) && !TextUtils.isEmpty(articleTitle)
    }

    /**
     * Traces: status 5 gives outgoing, status 11 stays incoming and status 20 gives local. Only
     * statuses above 19 reach the second branch, so 10 to 19 keep the incoming default. A status
     * above 19 that is not 20 and whose prefix matches no transfer kind also stays incoming.
     */
    private fun getTypeFromStatus(status: Int): Int {
        var type = MESSAGE_TYPE_INCOMING
        if (status < 10) {
            type = MESSAGE_TYPE_OUTGOING
        } else if (10 > status || 19 < status) {
            // Transfer messages are told apart by the prefix of their status
            if (status == 20) {
                type = MESSAGE_TYPE_LOCAL
            } else if (getStatusPrefix() == FileTransferApi.OUTGOING_FILE) {
                type = MESSAGE_TYPE_OUTGOING_FILE_TRANSFER
            } else if (getStatusPrefix() == FileTransferApi.INCOMING_FILE) {
                type = MESSAGE_TYPE_INCOMING_FILE_TRANSFER
            } else if (getStatusPrefix() == FileTransferApi.OUTGOING_IMAGE) {
                type = MESSAGE_TYPE_OUTGOING_IMAGE_TRANSFER
            } else if (getStatusPrefix() == FileTransferApi.INCOMING_IMAGE) {
                type = MESSAGE_TYPE_INCOMING_IMAGE_TRANSFER
            }

        }

        return type
    }

    fun addArticleResult(result: ArticleResult) {
        // The flag is only ever raised here, never cleared, so a later non-invite result leaves it
        // true.
        if (result.isVccs) {
            isVccsInviteLink = true
        }
        articleDetails = result.details
        articlePhotoUrl = result.photoUrl
        articleTitle = result.title
        articleUrl = result.url
        // Marks the row so the same article result is not attached a second time.
        checkedForArticle = true
    }

    override fun hashCode(): Int {
        // Keeps the identity hash, matching the inherited identity equals; two rows with the same
        // id are still distinct keys.
        return super.hashCode()
    }

    override fun compareTo(other: MessageListItemData): Int {
        // Orders by time only, so distinct rows with equal times compare as 0. Example: the
        // end-of-history row at -1 sorts before any message with a non-negative time.
        return if (this.time > other.time) {
            1
        } else if (this.time == other.time) {
            0
        } else if (this.time < other.time) {
            -1
        } else {
            0
        }
    }


    companion object {

        private const val TAG = "MessageListItemData"
        const val MESSAGE_TYPE_INCOMING = 0
        const val MESSAGE_TYPE_OUTGOING = 1
        const val MESSAGE_TYPE_COMPOSING = 4
        const val MESSAGE_TYPE_DIVIDER = 5
        const val MESSAGE_TYPE_OUTGOING_FILE_TRANSFER = 7
        const val MESSAGE_TYPE_INCOMING_FILE_TRANSFER = 6
        const val MESSAGE_TYPE_OUTGOING_IMAGE_TRANSFER = 9
        const val MESSAGE_TYPE_INCOMING_IMAGE_TRANSFER = 8
        const val MESSAGE_TYPE_ROOM_INVITATION = 10
        const val MESSAGE_TYPE_LOCAL = 3

        fun buildDateDivider(time: Long, context: Context): MessageListItemData {
            // Both id and time become the local midnight of the given day, so every message that
            // day compares at or after this divider.
            val localMidnight = ImpsUtils.getLocalMidnightTime(time)

            return MessageListItemData(localMidnight, localMidnight, MESSAGE_TYPE_DIVIDER, context)
        }

        fun buildNoMoreMessagesDivider(context: Context): MessageListItemData {
            // time -1 sends the first constructor down its no-more-messages branch and sorts this
            // row first.
            return MessageListItemData(-1000, -1, MESSAGE_TYPE_DIVIDER, context)
        }
    }


}
