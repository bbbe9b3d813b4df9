/*
 * Relays fetched XMPP vCards for an account to every registered Observer. The SDK-side caller
 * invokes onVCardFetched, and listeners register through observable.
 */
package com.lanvino.common.xmpp

import com.lanvino.common.util.IObservable
import com.lanvino.common.util.SyncObservableDelegate
import com.counterpath.sdk.pb.Xmppvcard

/**
 * Register to receive updates relating to XMPP VCards.
 */
class XmppVCardEventAggregator {
    interface Observer {
        fun onVCardFetched(accountIdentifier: String, msg: Xmppvcard.XmppVCardEvents.VCardFetchedEvent)
    }

    private val mObservable = SyncObservableDelegate<Observer>()

    /**
     * Passes notifyObservers a lambda that hands the account and event on unchanged to each
     * observer.
     */
    fun onVCardFetched(accountIdentifier: String, msg: Xmppvcard.XmppVCardEvents.VCardFetchedEvent) {
        mObservable.notifyObservers { it.onVCardFetched(accountIdentifier, msg) }
    }

    val observable: IObservable<Observer>
        get() = mObservable
}
