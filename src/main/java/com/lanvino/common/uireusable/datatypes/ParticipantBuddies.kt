package com.lanvino.common.uireusable.datatypes

import com.lanvino.common.controller.Controllers
import com.lanvino.common.controller.contacts.buddy.Buddy
import com.lanvino.common.util.im.Participant
import com.lanvino.common.util.im.ParticipantsSet

/** The buddy of the first participant, when it is one. */
fun ParticipantsSet.getFirstParticipant(): Buddy? = first?.let { Controllers.get().buddy.getBuddyByNewKey(it.key) }

/** A buddy whose presence is not online; a participant who is no buddy has no known presence and is not offline. */
val Participant.isOffline: Boolean
    get() = Controllers.get().buddy.getBuddyByNewKey(key)?.isOnline == false
