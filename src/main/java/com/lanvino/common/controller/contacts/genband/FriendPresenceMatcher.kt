/*
 * Works out the presence icon and note for a contact. An identifier containing "SIP" is looked up
 * as a friend key in the contact module, and its presence status gives the icon and the note. Any
 * other identifier comes back as the text, with no icon.
 */
package com.lanvino.common.controller.contacts.genband

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.Pair

import com.lanvino.common.controller.presence.BuddyPresence
import com.lanvino.common.controller.presence.IPresenceMatcher
import com.lanvino.common.controller.presence.refactoring.EPresenceStatus

open class FriendPresenceMatcher(
    val context: Context,
    val genbandContactModule: GenbandContactModule?
) : IPresenceMatcher {
    override fun getPresence(id: String?): BuddyPresence? {
        return null
    }

    override fun getPresenceResources(id: String): Pair<Drawable?, String?> {
        // The module is dereferenced only on this branch, so a null module still serves
        // identifiers without "SIP".
        return if (id.contains("SIP")) {
            val friend = genbandContactModule!!.getFriendContactByFriendKey(id)
            // A missing friend, presence or status gives Pair(null, null).
            val buddyPresence = friend?.presence ?: return Pair(null, null)
            val presence: EPresenceStatus = buddyPresence.status ?: return Pair(null, null)
            Pair(
                presence.getIcon(context),
                buddyPresence.getPresenceNote(context)
            )
        } else {
            Pair(null, id)
        }
    }
}
