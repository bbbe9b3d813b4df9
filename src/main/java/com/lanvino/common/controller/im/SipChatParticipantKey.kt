/*
 * Identifies a SIP chat participant by server and username, and prints it as username@server
 * address. Companion factories build keys from a raw address string, from separate parts, or from
 * an account's settings. The first two return null on unusable input, while the account path
 * reports through CrashInDebug and returns a placeholder key with empty parts.
 */
package com.lanvino.common.controller.im

import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.SipAddressUtils

data class SipChatParticipantKey(
        val server: Server,
        val username: String

) : ChatParticipantKey() {
    /**
     * Shares the address form with formattedAsEmailAddress, so logs and string templates print the
     * same text.
     */
    override fun toString(): String = formattedAsEmailAddress

    val formattedAsEmailAddress: String
        get() = "$username@${server.address}"

    companion object {
        private val TAG = "SipChatParticipantKey"

        fun tryCreateFromString(s: String?): SipChatParticipantKey? {

            if (s == null) return null
            if (s.isBlank()) return null

            // The input is trimmed before unSipify and split on every '@', so an unSipify result
            // of "alice@host" gives username "alice" and server text "host", while "a@b@c" gives
            // three parts and is rejected.
            val array = SipAddressUtils.unSipify(s.trim()).split('@')

            if (array.size != 2) return null
            if (array.first().isBlank()) return null
            if (array[1].isBlank()) return null

            return SipChatParticipantKey(
                    server = Server.tryCreateFromString(array[1]) ?: return null,
                    username = array[0]
            )
        }

        fun tryCreateFromServerAndUsername(server: Server?, username: String?): SipChatParticipantKey? {

            if (server == null) return null
            if (username == null) return null
            // The username is kept as given, not trimmed, and the server is used as passed.
            if (username.isBlank()) return null

            return SipChatParticipantKey(
                    server = server,
                    username = username
            )
        }

        fun createFromAccount(account: Account): SipChatParticipantKey {

            val serverName = account.getStr(EAccountSetting.Domain)
            val server = Server.tryCreateFromString(serverName)
            if (server == null) {
                CrashInDebug.with(TAG, "Could not create server: $serverName")
                // Returns a placeholder key rather than null, so callers always get a non-null
                // key.
                return SipChatParticipantKey(server = Server(""), username = "")
            }

            val username = account.getStr(EAccountSetting.UserName)
            if (username == null) {
                CrashInDebug.with(TAG, "Username is null?")
                return SipChatParticipantKey(server = Server(""), username = "")
            }

            return SipChatParticipantKey(
                    server = server,
                    username = username
            )
        }
    }
}
