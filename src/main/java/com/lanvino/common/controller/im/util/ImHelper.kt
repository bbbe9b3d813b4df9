package com.lanvino.common.controller.im.util

import android.content.Context
import android.net.Uri
import android.text.Html
import android.text.TextUtils
import com.lanvino.common.R
import com.lanvino.common.controller.im.ChatApi
import com.lanvino.common.controller.im.storiodb.entities.InstantMessageData

/**
 * Text helpers for instant messages: incoming content, duplicates, local notes and room invites.
 */
object ImHelper {

    private const val ROOM_INVITE_SCHEME = "pcr://"
    private const val ROOM_INVITE_PATH = "/join?roomName="

    /**
     * The text to store for an incoming SIP message: HTML content is reduced to its plain text.
     */
    fun processIncomingMessage(content: String, mimeType: String): String {
        return if (mimeType == "text/html") {
            Html.fromHtml(content, Html.FROM_HTML_MODE_LEGACY).toString().trim()
        } else {
            content
        }
    }

    /**
     * The same message received again: same sender, external id and text as the last one added.
     */
    fun isDuplicate(message: InstantMessageData, lastAdded: InstantMessageData?): Boolean {
        return lastAdded != null
                && TextUtils.equals(message.externalId, lastAdded.externalId)
                && TextUtils.equals(message.remoteAddress, lastAdded.remoteAddress)
                && TextUtils.equals(message.message, lastAdded.message)
    }

    /**
     * A local note is stored as "<event id>|<participant>" (ChatApi's PARTICIPANT_*_EVENT_ID and
     * LOCAL_MESSAGE_SEPARATOR); it is shown as a sentence. Any other text is shown as it is.
     */
    fun formatLocalMessage(context: Context, text: String): String {
        val separator = text.indexOf(ChatApi.LOCAL_MESSAGE_SEPARATOR)
        val event = if (separator < 0) text else text.substring(0, separator)
        val participant = if (separator < 0) "" else text.substring(separator + 1)
        return when (event) {
            ChatApi.PARTICIPANT_LOCAL_INVITED_EVENT_ID -> context.getString(R.string.tLocalMessageInvited, participant)
            ChatApi.PARTICIPANT_LOCAL_JOINED_EVENT_ID -> context.getString(R.string.tLocalMessageYouJoined)
            ChatApi.PARTICIPANT_JOINED_EVENT_ID -> context.getString(R.string.tLocalMessageJoined, participant)
            ChatApi.PARTICIPANT_LEFT_EVENT_ID -> context.getString(R.string.tLocalMessageLeft, participant)
            ChatApi.PARTICIPANT_ADDED -> context.getString(R.string.tLocalMessageAdded, participant)
            else -> text
        }
    }

    /**
     * A local note that someone joined or left: stored ("JOINED|alice") or as formatted for the list.
     */
    fun isJoinedOrLeftNote(context: Context, text: String): Boolean {
        val event = text.substringBefore(ChatApi.LOCAL_MESSAGE_SEPARATOR)
        if (event == ChatApi.PARTICIPANT_JOINED_EVENT_ID || event == ChatApi.PARTICIPANT_LEFT_EVENT_ID
                || event == ChatApi.PARTICIPANT_LOCAL_JOINED_EVENT_ID) return true
        return text == context.getString(R.string.tLocalMessageYouJoined)
                || matchesFormat(context.getString(R.string.tLocalMessageJoined, "\u0000"), text)
                || matchesFormat(context.getString(R.string.tLocalMessageLeft, "\u0000"), text)
    }

    private fun matchesFormat(formatted: String, text: String): Boolean {
        val gap = formatted.indexOf('\u0000')
        return text.length > formatted.length - 1 && text.startsWith(formatted.substring(0, gap)) && text.endsWith(formatted.substring(gap + 1))
    }

    /**
     * Reads a room invite link, "pcr://<room jid>/join?roomName=<encoded name>", as (room jid, room
     * name); null for any other text.
     */
    fun parseRoomInvite(message: String?): Pair<String, String>? {
        if (message == null || !message.startsWith(ROOM_INVITE_SCHEME)) return null
        val path = message.indexOf(ROOM_INVITE_PATH, ROOM_INVITE_SCHEME.length)
        if (path < 0) return null
        val jid = message.substring(ROOM_INVITE_SCHEME.length, path)
        if (jid.isBlank()) return null
        return Pair(jid, Uri.decode(message.substring(path + ROOM_INVITE_PATH.length)))
    }
}

/**
 * The message text for logs: every visible character is masked, so only its shape is shown.
 */
fun InstantMessageData.getObfuscatedText(): String =
        message?.replace(Regex("\\S"), "*") ?: "null"
