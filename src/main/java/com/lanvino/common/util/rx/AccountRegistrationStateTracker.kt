/*
 * Turns per-channel account registration callbacks from IAccounts into three RxJava streams, one
 * each for the SIP, XMPP and XMPP proxy channels. On construction the tracker attaches its
 * observer to the accounts. Each onChannelStateChanged call is routed by channel type: the state
 * is cast to that channel's enum, paired with the account and pushed into the matching
 * PublishSubject. Callers subscribe through the read-only Observable properties. Because the
 * subjects do not replay, subscribers see only changes that happen after they subscribe.
 */
package com.lanvino.common.util.rx

import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.accounts.core.IAccountsStateObserver
import com.lanvino.common.controller.accounts.core.registration.AbstractRegistrationManager
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.accounts.core.registration.channels.ERegistrationChannel
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelState
import com.lanvino.common.controller.accounts.core.registration.channels.sip.ESipRegistrationState
import com.lanvino.common.controller.accounts.core.registration.channels.xmpp.EXmppRegistrationState
import com.lanvino.common.controller.accounts.core.registration.channels.xmpp_jsonproxy.EXmppProxyRegistrationState

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

class AccountRegistrationStateTracker(
        accounts: IAccounts
) {

    /**
     * Pairs an account with its SIP channel state; the XMPP and proxy classes below follow the
     * same shape.
     */
    data class SipChannelAccountState(val account: Account, val state: ESipRegistrationState)
    data class XmppChannelAccountState(val account: Account, val state: EXmppRegistrationState)
    data class XmppProxyChannelAccountState(val account: Account, val state: EXmppProxyRegistrationState)

    private val stateObserver = object : IAccountsStateObserver {
        override fun onChannelStateChanged(
                account: Account,
                channel: AbstractRegistrationManager.RegistrationChannelId,
                state: IRegistrationChannelState
        ) {
            // The three checks are independent, so a channel other than these three is dropped
            // without emitting anything.
            if (channel.channel == ERegistrationChannel.Sip) {
                sipSubject.onNext(SipChannelAccountState(account, state as ESipRegistrationState))
            }
            if (channel.channel == ERegistrationChannel.Xmpp) {
                xmppSubject.onNext(XmppChannelAccountState(account, state as EXmppRegistrationState))
            }
            if (channel.channel == ERegistrationChannel.XmppProxy) {
                xmppProxySubject.onNext(XmppProxyChannelAccountState(account, state as EXmppProxyRegistrationState))
            }
        }
        /**
         * Overall registration state changes are not forwarded; only per-channel changes are
         * published.
         */
        override fun onStateChanged(account: Account, state: ERegistrationState) {
        }
    }

    init {
        accounts.attachStateObserver(stateObserver)
    }

    /**
     * PublishSubject delivers onNext synchronously, so subscribers run on whatever thread calls
     * onChannelStateChanged.
     */
    private val sipSubject: PublishSubject<SipChannelAccountState> = PublishSubject.create<SipChannelAccountState>()
    private val xmppSubject: PublishSubject<XmppChannelAccountState> = PublishSubject.create<XmppChannelAccountState>()
    private val xmppProxySubject: PublishSubject<XmppProxyChannelAccountState> = PublishSubject.create<XmppProxyChannelAccountState>()

    /**
     * Exposed as Observable so that callers can subscribe but cannot push states into the subject.
     */
    val sipChannelObservable: Observable<SipChannelAccountState>
        get() = sipSubject

    val xmppChannelObservable: Observable<XmppChannelAccountState>
        get() = xmppSubject

    val xmppProxyChannelObservable: Observable<XmppProxyChannelAccountState>
        get() = xmppProxySubject
}
