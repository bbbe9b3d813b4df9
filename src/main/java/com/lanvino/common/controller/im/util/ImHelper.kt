package com.lanvino.common.controller.im.util

import android.net.Uri
import android.text.Html
import android.text.TextUtils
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
