package com.lanvino.common.controller.collaboration.utils

/** Where a conference's shared screen is watched and which participant shares it. */
data class ScreenShareConfig(val url: String, val presenterParticipantId: Int)
