/*
 * Looks up a buddy by key through getBuddyByNewKey and returns its presence, or a status icon and
 * note pair for display.
 */
package com.lanvino.common.controller.presence

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.Pair
import com.lanvino.common.controller.contacts.buddy.Buddy
import com.lanvino.common.controller.contacts.buddy.IBuddyCtrlEvents

open class BuddyPresenceMatcher(val context: Context, val buddyCtrlEvents: IBuddyCtrlEvents) :
    IPresenceMatcher {

    override fun getPresence(id: String?): BuddyPresence? {
        val buddy: Buddy? = buddyCtrlEvents.getBuddyByNewKey(id)
        // Null when either the buddy or its presence is missing.
        return if (buddy?.presence == null) null else buddy.presence
    }

    override fun getPresenceResources(id: String): Pair<Drawable?, String?> {
        // Only SIP and XMPP keys refer to buddies; anything else is shown as is
        if (!id.contains("SIP") && !id.contains("XMPP")) {
            // The pair's first half is a null icon, and the id itself becomes the text.
            return Pair(null, id)
        }
        val activeBuddy = buddyCtrlEvents.getBuddyByNewKey(id)
        // Icon and note are built only when buddy, presence and status all exist; otherwise both
        // halves of the pair are null.
        return if (activeBuddy != null && activeBuddy.presence != null && activeBuddy.presence.status != null) {
            val presence = activeBuddy.presence
            val statusIcon: Drawable? = presence.status.getIcon(context)
            val statusNote: String? = presence.getPresenceNote(context)
            Pair(statusIcon, statusNote)
        } else {
            Pair(null, null)
        }
    }
}
