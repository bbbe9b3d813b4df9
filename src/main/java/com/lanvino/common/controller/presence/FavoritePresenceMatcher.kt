/*
 * Resolves a favorite's presence by contact id. It scans all buddies, keeps SipBuddy instances and
 * takes the first whose contactId matches, then returns either the presence or a status icon and
 * note pair.
 */
package com.lanvino.common.controller.presence

import android.content.Context
import android.graphics.drawable.Drawable
import android.text.TextUtils
import android.util.Pair
import com.lanvino.common.controller.contacts.buddy.IBuddyCtrlEvents
import com.lanvino.common.controller.contacts.buddy.SipBuddy

open class FavoritePresenceMatcher(
    val context: Context,
    val iBuddyCtrlEvents: IBuddyCtrlEvents
) : IPresenceMatcher {

    override fun getPresence(id: String): BuddyPresence? {
        // If two SipBuddy entries share a contactId, the one earlier in getAllBuddies order wins.
        val buddy: SipBuddy? = iBuddyCtrlEvents.getAllBuddies()
            .filterIsInstance<SipBuddy>()
            .filter { TextUtils.equals(it.contactId, id) }
            .firstOrNull()
        return buddy?.presence
    }

    override fun getPresenceResources(id: String): Pair<Drawable?, String?> {
        val buddy: SipBuddy? = iBuddyCtrlEvents.getAllBuddies()
            .filterIsInstance<SipBuddy>()
            .filter { TextUtils.equals(it.contactId, id) }
            .firstOrNull()
        // Both pair halves are null unless the buddy, its presence and its status all exist.
        return if (buddy?.presence == null || buddy.presence.status == null) {
            Pair(null, null)
        } else {
            val presence = buddy.presence
            val statusIcon: Drawable? = presence.status.getIcon(context)
            val statusNote: String? = presence.getPresenceNote(context)
            Pair(statusIcon, statusNote)
        }
    }
}
