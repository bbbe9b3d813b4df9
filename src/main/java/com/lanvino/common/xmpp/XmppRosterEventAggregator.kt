/*
 * Fans out XMPP roster events for an account to listeners. Update, subscription-request, presence
 * and roster-state calls are forwarded to every registered Observer through one shared delegate.
 * Error events take a separate path: each is turned into a RosterError and emitted on an RxJava
 * stream. Producers push events in through the on-methods, and consumers listen through either
 * exposed property.
 */
package com.lanvino.common.xmpp

import com.lanvino.common.util.IObservable
import com.lanvino.common.util.SyncObservableDelegate
import com.counterpath.sdk.pb.Xmpproster
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

/**
 * Register to receive updates relating to XMPP rosters.
 */
class XmppRosterEventAggregator {
    /**
     * Implementers must handle all four callbacks. Roster errors are not part of this interface
     * and arrive only through xmppRosterErrorEventObservable.
     */
    interface Observer {
        fun onXmppRosterUpdateEvent(accountIdentifier: String, msg: Xmpproster.XmppRosterEvents.XmppRosterUpdateEvent)
        fun onXmppRosterSubscriptionRequestEvent(accountIdentifier: String, msg: Xmpproster.XmppRosterEvents.XmppRosterSubscriptionRequestEvent)
        fun onXmppRosterPresenceEvent(accountIdentifier: String, msg: Xmpproster.XmppRosterEvents.XmppRosterPresenceEvent)
        fun onRosterState(accountIdentifier: String, rosterItems: List<Xmpproster.RosterItem>)
    }

    /**
     * Keeps only the account and the error text from the error event, dropping the rest of the
     * message.
     */
    data class RosterError(
        val accountIdentifier: String,
        val errorText: String
    )

    private val mObservable = SyncObservableDelegate<Observer>()
    /**
     * A PublishSubject emits only to subscribers present at the time of onNext, so an error raised
     * before subscribing is never replayed.
     */
    private val mXmppRosterErrorEventSubject: PublishSubject<RosterError> = PublishSubject.create()

    fun onXmppRosterUpdateEvent(accountIdentifier: String, msg: Xmpproster.XmppRosterEvents.XmppRosterUpdateEvent) {
        mObservable.notifyObservers { it.onXmppRosterUpdateEvent(accountIdentifier, msg) }
    }
    fun onXmppRosterSubscriptionRequestEvent(accountIdentifier: String, msg: Xmpproster.XmppRosterEvents.XmppRosterSubscriptionRequestEvent) {
        mObservable.notifyObservers { it.onXmppRosterSubscriptionRequestEvent(accountIdentifier, msg) }
    }
    fun onXmppRosterPresenceEvent(accountIdentifier: String, msg: Xmpproster.XmppRosterEvents.XmppRosterPresenceEvent) {
        mObservable.notifyObservers { it.onXmppRosterPresenceEvent(accountIdentifier, msg) }
    }
    fun onRosterState( accountIdentifier: String, rosterItems: List<Xmpproster.RosterItem>){
        mObservable.notifyObservers { it.onRosterState(accountIdentifier, rosterItems) }
    }

    fun onXmppRosterErrorEvent(accountIdentifier: String, msg: Xmpproster.XmppRosterEvents.XmppRosterErrorEvent){
        mXmppRosterErrorEventSubject.onNext(
            RosterError(
                accountIdentifier,
                msg.errorText
            )
        )
    }

    val observable: IObservable<Observer>
        get() = mObservable

    /**
     * Typed as Observable, which hides the subject's onNext side from callers.
     */
    val xmppRosterErrorEventObservable : Observable<RosterError>
        get() = mXmppRosterErrorEventSubject
}
