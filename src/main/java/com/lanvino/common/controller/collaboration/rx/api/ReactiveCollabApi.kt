package com.lanvino.common.controller.collaboration.rx.api

import com.lanvino.common.controller.collaboration.account.SimpleVccsAccount
import com.lanvino.common.controller.collaboration.rx.entities.SubscriptionRequest
import com.counterpath.sdk.SipVccsAccount
import com.counterpath.sdk.pb.VccsConference
import io.reactivex.Completable
import io.reactivex.Single

/**
 * The conference bridge's requests as Rx streams. Refusals arrive as CollabAccountException.
 */
interface ReactiveCollabApi {

    /** The account connected last, for the requests inside a conference; null when none. */
    val sdkAccount: SipVccsAccount?

    /** Connects the account, after dropping the one connected before. */
    fun connect(account: SimpleVccsAccount): Completable

    /** Enters a conference with the connected account; gives the conference's state. */
    fun subscribe(request: SubscriptionRequest): Single<VccsConference.ConferenceDetails>

    /** Leaves every conference and drops the account. */
    fun disconnect()
}
