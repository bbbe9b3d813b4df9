/*
 * Holds one account's SDK account, roster and vCard objects, and relays that account's roster and
 * vCard events to aggregators, tagged with accountIdentifier. setXmppAccount must run first,
 * because it registers the two handlers on that account's roster and vCard APIs, and destroy
 * removes them. Each forwarded event is logged, then passed to ThreadExecutors.scheduleWork, so
 * the aggregator runs in a scheduled task rather than inside the SDK callback. Events with no
 * forwarding are only logged.
 */
package com.lanvino.common.xmpp

import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.util.Log
import com.lanvino.common.util.ThreadExecutors
import com.lanvino.common.util.dumpToString
import com.counterpath.sdk.XmppAccount
import com.counterpath.sdk.XmppApiRoster
import com.counterpath.sdk.XmppApiVCard
import com.counterpath.sdk.XmppRoster
import com.counterpath.sdk.XmppVCard
import com.counterpath.sdk.handler.XmppRosterHandler
import com.counterpath.sdk.handler.XmppVCardHandler
import com.counterpath.sdk.pb.Xmpproster
import com.counterpath.sdk.pb.Xmppvcard

/**
 * The two aggregators are not stored as properties; only the handler objects below capture them.
 */
class XmppAccountSdkObjects(
        val accountIdentifier: String,
        xmppRosterEventAggregator: XmppRosterEventAggregator,
        xmppVCardEventAggregator: XmppVCardEventAggregator) {

    /**
     * Stays null until setXmppAccount runs, and the public getter only reads it.
     */
    private var xmppAccountField: XmppAccount? = null

    val xmppAccount: XmppAccount?
        get() = xmppAccountField

    private var xmppRosterField: XmppRoster? = null

    val xmppRoster: XmppRoster?
        get() = xmppRosterField

    private var xmppVCardField: XmppVCard? = null

    val xmppVCard: XmppVCard?
        get() = xmppVCardField

    /**
     * Every callback here ignores its roster argument and identifies the source by
     * accountIdentifier alone.
     */
    private val xmppRosterHandler = object: XmppRosterHandler {
        override fun onXmppRosterUpdateEvent(roster: XmppRoster, msg: Xmpproster.XmppRosterEvents.XmppRosterUpdateEvent) {
            Log.d(TAG, "onXmppRosterUpdateEvent $accountIdentifier")
            ThreadExecutors.scheduleWork( Runnable {
                xmppRosterEventAggregator.onXmppRosterUpdateEvent(accountIdentifier, msg)
            })
        }

        override fun onXmppRosterSubscriptionRequestEvent(roster: XmppRoster, msg: Xmpproster.XmppRosterEvents.XmppRosterSubscriptionRequestEvent) {
            Log.d(TAG, "onXmppRosterSubscriptionRequestEvent $accountIdentifier")
            ThreadExecutors.scheduleWork( Runnable {
                xmppRosterEventAggregator.onXmppRosterSubscriptionRequestEvent(accountIdentifier, msg)
            })
        }

        override fun onXmppRosterPresenceEvent(roster: XmppRoster, msg: Xmpproster.XmppRosterEvents.XmppRosterPresenceEvent) {
            Log.d(TAG, "onXmppRosterPresenceEvent $accountIdentifier")
            ThreadExecutors.scheduleWork( Runnable {
                xmppRosterEventAggregator.onXmppRosterPresenceEvent(accountIdentifier, msg)
            })
        }

        override fun onXmppRosterErrorEvent(roster: XmppRoster, msg: Xmpproster.XmppRosterEvents.XmppRosterErrorEvent) {
            Log.e(TAG, "onXmppRosterErrorEvent ${dumpToString(msg)}")
            ThreadExecutors.scheduleWork( Runnable {
                xmppRosterEventAggregator.onXmppRosterErrorEvent(accountIdentifier, msg)
            })
        }

        // Unsubscription requests and failed updates reach no aggregator; they are only logged as
        // errors.
        override fun onXmppRosterUnsubscriptionRequestEvent(roster: XmppRoster, msg: Xmpproster.XmppRosterEvents.XmppRosterUnsubscriptionRequestEvent) {
            Log.e(TAG, "onXmppRosterUnsubscriptionRequestEvent we do not handle this currently.")
        }

        override fun onXmppRosterUpdateFailedEvent(roster: XmppRoster, msg: Xmpproster.XmppRosterEvents.XmppRosterUpdateFailedEvent) {
            Log.e(TAG, "Unexpected onXmppRosterUpdateFailedEvent ${dumpToString(msg)}")
        }
    }

    /**
     * Only fetched vCards are forwarded; operation results and errors are logged and then dropped.
     */
    private val xmppVCardHandler = object: XmppVCardHandler {
        override fun onVCardFetched(vcard: XmppVCard, msg: Xmppvcard.XmppVCardEvents.VCardFetchedEvent) {
            Log.d(TAG, "onVCardFetched $accountIdentifier")
            ThreadExecutors.scheduleWork( Runnable {
                xmppVCardEventAggregator.onVCardFetched(accountIdentifier, msg)
            })
        }

        override fun onVCardOperationResult(vcard: XmppVCard, msg: Xmppvcard.XmppVCardEvents.VCardOperationResultEvent) {
            Log.w(TAG, "onVCardOperationResult we do not currently handle this event ${dumpToString(msg)}")
        }

        override fun onError(vcard: XmppVCard, msg: Xmppvcard.XmppVCardEvents.ErrorEvent) {
            Log.e(TAG, "onError we do not currently handle this event ${dumpToString(msg)}")
        }
    }

    /**
     * Does nothing if setXmppAccount was never called. The stored account, roster and vCard are
     * kept, so the getters still return them afterwards.
     */
    fun destroy() {
        xmppAccount?.let {
            XmppApiRoster.get(it).removeHandler(xmppRosterHandler)
            XmppApiVCard.get(it).removeHandler(xmppVCardHandler)
        }
    }

    /**
     * No roster or vCard events arrive until this is called, because only this method adds the
     * handlers.
     */
    fun setXmppAccount(xmppAccount: XmppAccount) {
        xmppAccountField = xmppAccount
        XmppApiRoster.get(xmppAccount).addHandler(xmppRosterHandler)
        XmppApiVCard.get(xmppAccount).addHandler(xmppVCardHandler)
    }

    /**
     * Only stores the roster; no handler is registered here.
     */
    fun setXmppRoster(xmppRoster: XmppRoster) {
        xmppRosterField = xmppRoster
    }

    fun setXmppVCard(xmppVCard: XmppVCard) {
        xmppVCardField = xmppVCard
    }

    /**
     * Forwards a full roster snapshot through BriaGraph.xmppRosterEventAggregator, not through the
     * aggregator given to the constructor. The list reference is handed to the scheduled task,
     * which reads it later, after this method has returned.
     */
    fun onRosterState(rosterItems: List<Xmpproster.RosterItem>) {
        Log.d(TAG, "onXmppRosterSubscriptionRequestEvent $accountIdentifier")
        ThreadExecutors.scheduleWork( Runnable {
            BriaGraph.xmppRosterEventAggregator.onRosterState(accountIdentifier, rosterItems)
        })
    }

    companion object {
        const val TAG = "XmppSdkObjects"
    }

}
