package com.lanvino.common.controller.collaboration.rx.entities

/**
 * What the bridge is asked to enter a conference: an empty subscription code means the own
 * conference; capabilities are ICollaborationActions.PART_CAPABILITY_* flags.
 */
data class SubscriptionRequest(val accountId: Int,
                               val conferenceId: Int?,
                               val capabilities: Int,
                               val appId: String,
                               val pinCode: String,
                               val bridgeSip: String?,
                               val subscriptionCode: String,
                               val fromSipAddress: String,
                               val participantType: Int,
                               val subscriptionType: Int = 2,
                               val xmppUsername: String?)
