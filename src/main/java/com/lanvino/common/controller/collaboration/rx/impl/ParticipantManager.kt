package com.lanvino.common.controller.collaboration.rx.impl

import com.counterpath.sdk.pb.VccsConference.ParticipantStatus

/**
 * The participants of the conference entered, as the bridge last listed them, and which of them
 * is this user.
 */
object ParticipantManager {

    @Volatile
    var participants: List<ParticipantStatus> = emptyList()
        private set
    @Volatile
    private var selfNumber = -1

    val self: ParticipantStatus?
        get() = participants.firstOrNull { it.participantNumber == selfNumber }

    fun isCurrentUserModerator() = self?.moderator ?: false

    /**
     * Takes the bridge's new list; gives the participants added, removed and changed since the
     * last one, matched by participant number.
     */
    fun update(selfNumber: Int, list: List<ParticipantStatus>): Triple<List<ParticipantStatus>, List<ParticipantStatus>, List<ParticipantStatus>> {
        val old = participants.associateBy { it.participantNumber }
        val now = list.associateBy { it.participantNumber }
        participants = list
        this.selfNumber = selfNumber
        return Triple(list.filter { it.participantNumber !in old },
                old.values.filter { it.participantNumber !in now },
                list.filter { p -> old[p.participantNumber].let { it != null && it != p } })
    }

    fun clear() {
        participants = emptyList()
        selfNumber = -1
    }
}
