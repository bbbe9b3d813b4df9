package com.lanvino.common.controller.im

/**
 * The identity of a chat participant: a SIP user on a server, an XMPP JID under an account, or an
 * SMS API number.
 */
sealed class ChatParticipantKey
