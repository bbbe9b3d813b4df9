/*
 * Identifies an XMPP chat participant by account identifier plus bare JID, with a factory that
 * validates raw strings.
 */
package com.lanvino.common.controller.im

import com.lanvino.common.xmpp.BareJid

data class XmppChatParticipantKey(
        val accountIdentifier: String,
        val jid: BareJid

) : ChatParticipantKey() {
    companion object {
        /**
         * Returns null for a null or blank account identifier, or when BareJid.from yields null
         * for the raw JID.
         */
        fun fromRawComponents(accountIdentifier: String?, rawBareJid: String?): XmppChatParticipantKey? {
            if (accountIdentifier == null) return null
            if (accountIdentifier.isBlank()) return null
            val bareJid = BareJid.from(rawBareJid) ?: return null

            return XmppChatParticipantKey(
                    accountIdentifier = accountIdentifier,
                    jid = bareJid
            )
        }
    }
}
