/*
 * Matches presence by contact id rather than by buddy key. It scans every buddy, keeps only
 * SipBuddy instances and takes the first whose contactId equals the id, so non-SIP buddies never
 * match.
 */
package com.lanvino.common.controller.presence

import android.content.Context
import android.graphics.drawable.Drawable
import android.text.TextUtils
import android.util.Pair
import com.lanvino.common.controller.contacts.buddy.IBuddyCtrlEvents
import com.lanvino.common.controller.contacts.buddy.SipBuddy

open class ContactPresenceMatcher(
  val context: Context, val buddyCtrlEvents: IBuddyCtrlEvents,
) : IPresenceMatcher {

  override fun getPresence(id: String): BuddyPresence? {
    val buddy = buddyCtrlEvents.getAllBuddies().filterIsInstance<SipBuddy>()
        .firstOrNull { TextUtils.equals(it.contactId, id) }
    // Null when no SipBuddy has this contactId or its presence is unset.
    return buddy?.presence
  }

  override fun getPresenceResources(id: String): Pair<Drawable?, String?> {
    val buddy = buddyCtrlEvents.getAllBuddies().filterIsInstance<SipBuddy>()
        .firstOrNull { TextUtils.equals((it as SipBuddy).contactId, id) }
    // A missing buddy, presence or status gives a pair of two nulls, so callers cannot tell these
    // cases apart.
    return if (buddy?.presence != null && buddy.presence.status != null) {
      val presence = buddy.presence
      val statusIcon = presence.status.getIcon(context)
      val statusNote = presence.getPresenceNote(context)
      Pair(statusIcon, statusNote)
    } else {
      Pair(null, null)
    }
  }
}
