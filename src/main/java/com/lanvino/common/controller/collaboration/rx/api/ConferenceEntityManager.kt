/*
 * Declares the operations that build collaboration objects (subscription requests, conferences and
 * collab accounts) and that read the identity data they need from the primary, XMPP and SIP
 * accounts and the device. It also declares how a direct SIP account is added from provisioning
 * JSON and removed by its id.
 */
package com.lanvino.common.controller.collaboration.rx.api

import android.content.Context
import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.collaboration.account.SimpleVccsAccount
import com.lanvino.common.controller.collaboration.rx.entities.LinkInfo
import com.lanvino.common.controller.collaboration.rx.entities.SubscriptionRequest
import com.lanvino.common.controller.collaboration.utils.SimpleVccsConference

interface ConferenceEntityManager {

    /**
     * The caller supplies only the account, bridge, codes and participant type; the other request
     * fields are left to the implementation.
     */
    fun createSubscriptionRequest(accountId: Int,
                                  bridgeSip: String?,
                                  subscriptionCode: String,
                                  pinCode: String,
                                  participantType: Int
    ): SubscriptionRequest

    fun createConference(linkInfo: LinkInfo?): SimpleVccsConference

    /**
     * A null conference is allowed, so implementations must fall back to configured values.
     */
    fun createCollabAccount(conference: SimpleVccsConference?): SimpleVccsAccount

    fun findPrimaryAccount(): Account?

    fun getXmppChatAccount(): Account?

    fun getXmppUserName(): String

    fun getDisplayName(): String

    fun getCapabilities(): Int

    fun getSipAddress(): String

    fun getSipUsername(): String

    fun getAtSipDomain(): String

    fun getAppId(context: Context): String

    // DirectSip

    fun createDirectSipAccount(directSipProvisioningJson: String): Int?

    fun removeSipAccount(accId: Int)

}
