package com.lanvino.common.controller.contacts.buddy.repository

import com.lanvino.common.controller.contacts.buddy.XmppBuddy
import com.lanvino.common.controller.im.XmppChatParticipantKey

/**
 * Keeps XMPP buddies (names and vCards) between runs, so the buddy list shows before the roster
 * arrives. Presence and subscription are not kept.
 */
interface XmppBuddyRepository {
    fun getBuddy(key: XmppChatParticipantKey): XmppBuddy?

    /** Adds the buddy, or replaces what is stored for its key. */
    fun putBuddy(buddy: XmppBuddy)

    /** The buddies of these accounts (by account identifier). */
    fun getAllBuddies(accountIds: List<String>): List<XmppBuddy>

    fun deleteBuddies(keys: List<XmppChatParticipantKey>)

    fun deleteBuddy(key: XmppChatParticipantKey)

    fun close()
}
