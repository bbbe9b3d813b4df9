package com.lanvino.common.controller.im.roomdb

import com.lanvino.common.controller.im.roomdb.entities.ChatRoomAnonymousMode
import com.lanvino.common.uireusable.datatypes.IdentifiableDataItem

/**
 * A room of the server's room list, kept in memory by [ChatRoomRepoImpl]. [hasInfo] tells whether
 * its details were fetched; [cleanedJid] is the jid without resource, in lower case, and names the
 * room in lists.
 */
class LocalRoomInfo(val name: String, val accId: String, val jid: String, val description: String,
                    val anonymousMode: ChatRoomAnonymousMode, val hasInfo: Boolean, val time: Long) : IdentifiableDataItem {
    val cleanedJid: String = jid.substringBefore('/').toLowerCase()

    override fun getUniqueIdentifier() = cleanedJid
}
