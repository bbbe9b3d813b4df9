/*
 * Writes chat participant keys into Bundles: an XMPP key as its account identifier plus raw JID,
 * and a SIP key as its server address plus username. ChatParticipantBundler.fromBundle reads back
 * only the XMPP form.
 */
@file:JvmName("ChatParticipantBundlerKt")

package com.lanvino.common.controller.im

import android.os.Bundle

private const val XMPP_ACCOUNT_IDENTIFIER = "XMPP_ACCOUNT_IDENTIFIER"
private const val XMPP_BARE_JID = "XMPP_BARE_JID"
private const val SIP_SERVER = "SIP_SERVER"
private const val SIP_USERNAME = "SIP_USERNAME"

fun XmppChatParticipantKey.toBundle(): Bundle {
    val bundle = Bundle()

    bundle.putString(XMPP_ACCOUNT_IDENTIFIER, this.accountIdentifier)
    bundle.putString(XMPP_BARE_JID, this.jid.rawValue)

    return bundle
}

fun SipChatParticipantKey.toBundle(): Bundle {
    val bundle = Bundle()

    bundle.putString(SIP_SERVER, this.server.address)
    bundle.putString(SIP_USERNAME, this.username)

    return bundle
}
