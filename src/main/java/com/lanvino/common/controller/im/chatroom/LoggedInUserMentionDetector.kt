package com.lanvino.common.controller.im.chatroom

import com.lanvino.common.controller.im.roomdb.entities.ChatRoom
import com.lanvino.common.controller.im.roomdb.entities.Message
import com.lanvino.common.util.CrashInDebug
import kotlin.jvm.JvmStatic

object LoggedInUserMentionDetector {

	const val TAG = "LoggedInUserMentionDetector"

	/**
	 * Looks for text mentions like @username in the message and reports whether
	 * the chat room's account or @everyone has been mentioned
	 */
	@JvmStatic
	fun isLoggedInUserMentioned(instantMessageData: Message?, chatRoom: ChatRoom): Boolean {
		// Null message or blank account id never count as a mention.
		if (instantMessageData == null) {
			CrashInDebug.with(TAG, "message is null")
			return false
		}
		if (chatRoom.accountId.isBlank()) {
			CrashInDebug.with(TAG, "username is empty")
			return false
		}

		val mentions = MentionsFinder.findMentions(instantMessageData.text)
		// Only the local part of the account id is matched, e.g. "bob@host" gives "@bob", compared
		// ignoring case.
		val atUsername = "@" + chatRoom.accountId.substringBefore('@')

		for (mention in mentions) {
			val mentionText = instantMessageData.text
					.substring(mention.start, mention.start + mention.length)

			// An @everyone mention decides the result at once, even if a later mention names the
			// user.
			if (mentionText.equals(WellKnowMention.Everyone.atText, ignoreCase = true)) {
				// @everyone found
				// Don't notify user if message has been written before joining to room
				return (chatRoom.joinTime - instantMessageData.creationTime) < 0
			}

			if (mentionText.equals(atUsername, ignoreCase = true)) {
				// logged in user has been mentioned
				return true
			}
		}
		return false
	}
}
