package com.lanvino.common.controller.collaboration.utils.matcher

import android.graphics.Bitmap

/** Identifies a participant waiting to be matched with a contact: the account and the address. */
data class MatcherKey(val accountId: String, val address: String)

/** A contact's name and photo found for a participant. */
data class ParticipantMatch(val key: MatcherKey, val displayName: String?, val photo: Bitmap?)

interface OnParticipantMatchedListener {
    fun onParticipantMatched(matched: ParticipantMatch)
}
