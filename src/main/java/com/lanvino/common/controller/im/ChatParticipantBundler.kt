/*
 * Rebuilds an XmppChatParticipantKey from a Bundle written by the XMPP toBundle extension, reading
 * the account identifier and bare JID strings. Each missing or invalid field is reported through
 * CrashInDebug and makes the result null.
 */
package com.lanvino.common.controller.im

import android.os.Bundle

import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.xmpp.BareJid

object ChatParticipantBundler {
    private const val TAG = "ChatParticipantBundler"

    fun fromBundle(bundle: Bundle?): XmppChatParticipantKey? {

        if (bundle == null) {
            CrashInDebug.with(TAG, "bundle is null")
            return null
        }

        // These key strings must match the private constants used by toBundle, because the two
        // files do not share them.
        if (!bundle.containsKey("XMPP_ACCOUNT_IDENTIFIER")) {
            CrashInDebug.with(TAG, "XMPP_ACCOUNT_IDENTIFIER key not found")
            return null
        }

        val accountIdentifier = bundle.getString("XMPP_ACCOUNT_IDENTIFIER")

        if (accountIdentifier.isNullOrBlank()) {
            CrashInDebug.with(TAG, "accountIdentifier is null or blank")
            return null
        }

        if (!bundle.containsKey("XMPP_BARE_JID")) {
            CrashInDebug.with(TAG, "XMPP_BARE_JID key not found")
            return null
        }

        val bareJid = bundle.getString("XMPP_BARE_JID")
        val xmppBareJid = BareJid.from(bareJid)

        // The account identifier is checked for blank text above, but the JID string goes on
        // unchecked, and only a null from BareJid.from counts as a failure.
        if (xmppBareJid == null) {
            CrashInDebug.with(TAG, "failed to create bareJid")
            return null
        }

        return XmppChatParticipantKey(accountIdentifier, xmppBareJid)
    }
}
