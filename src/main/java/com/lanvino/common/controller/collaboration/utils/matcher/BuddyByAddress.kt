package com.lanvino.common.controller.collaboration.utils.matcher

import com.lanvino.common.controller.contacts.buddy.Buddy

/**
 * The buddy whose IM address is the given address, compared without case, a "sip:" or "xmpp:"
 * scheme and an XMPP resource; null when none is.
 */
fun tryFindBuddyByAddress(buddies: Collection<Buddy>, address: String?): Buddy? {
    val bare = bareAddress(address ?: return null)
    if (bare.isEmpty()) return null
    return buddies.firstOrNull { bareAddress(it.imAddress ?: "") == bare }
}

private fun bareAddress(address: String) =
        address.trim().toLowerCase().removePrefix("sip:").removePrefix("xmpp:").substringBefore('/')
