/*
 * Holds pending buddy requests in one list, newest first, and tells observers the counts whenever
 * it changes. Incoming requests enter through addNewBuddyRequest. Answering a request, one at a
 * time or all at once, removes it and fires a change with the new count and the total. XMPP
 * answers are acknowledged through the BuddyController handed to start. Genband answers are only
 * removed here.
 */
package com.lanvino.common.controller.contacts.buddy

import android.content.Context
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.license.ILicenseCtrlActions
import com.lanvino.common.controller.presence.IBuddyRequestNumberObserver
import com.lanvino.common.controller.provisioning.core.Provisioning
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.util.IObservable
import com.lanvino.common.util.Log
import com.lanvino.common.util.SyncObservableDelegate
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Pending buddy (presence subscription) requests: XMPP ones from the roster, Genband ones from
 * presence watchers. Observers learn how many requests are new and how many there are in all.
 */
class BuddyRequests {
    /**
     * A copy-on-write list, so iteration sees a snapshot. The accept-all and decline-all loops can
     * therefore remove entries while they iterate.
     */
    private val requests = CopyOnWriteArrayList<BuddyRequest>()
    private val mBuddyRequestNumberObservable = SyncObservableDelegate<IBuddyRequestNumberObserver>()
    private var buddyController: BuddyController? = null

    val buddyRequestNumberObservable: IObservable<IBuddyRequestNumberObserver>
        get() = mBuddyRequestNumberObservable

    /** Newest first. */
    val buddyRequestsList: List<BuddyRequest>
        get() = ArrayList(requests)

    /**
     * Counted afresh on every read; it is not cached.
     */
    val newRequestsCount: Int
        get() = requests.count { it.isNewRequest }

    /**
     * Only the controller is kept. Until start runs, XMPP answers still remove the request but
     * send no acknowledgement.
     */
    fun start(context: Context, settings: Settings, licenseCtrl: ILicenseCtrlActions, accounts: IAccounts,
              buddyController: BuddyController, provisioning: Provisioning) {
        this.buddyController = buddyController
    }

    /**
     * A request from the same address to the same account replaces the older one.
     * @param notify whether observers are told now
     */
    fun addNewBuddyRequest(request: BuddyRequest, notify: Boolean) {
        // Drops every element equal to the request, then inserts it at index 0. The list stays
        // newest first and keeps one copy of equal requests.
        requests.removeAll { it == request }
        requests.add(0, request)
        if (notify) fireChanged()
    }

    /**
     * The request is acknowledged first and then removed. Observers hear of it only if the request
     * was still in the list.
     */
    fun handleXmppResponse(request: BuddyRequest, response: IBuddyRequest.EXmppResponseType) {
        Log.d(TAG, "handleXmppResponse $request $response")
        buddyController?.acknowledgeSubscriptionRequest(request, response)
        remove(request)
    }

    /**
     * Nothing is sent here; the request is just removed from the list.
     */
    fun handleGenbandResponse(request: BuddyRequest, response: IBuddyRequest.EGenbandResponseType) {
        Log.d(TAG, "handleGenbandResponse $request $response")
        remove(request)
    }

    /**
     * Works on a snapshot. Each removal fires its own change, so with 3 requests observers are
     * told 3 times, with totals 2, 1 and 0.
     */
    fun acceptAllBuddyRequests() = requests.forEach {
        if (it.type == IBuddyRequest.EBuddyRequestType.Xmpp) handleXmppResponse(it, IBuddyRequest.EXmppResponseType.Accept)
        else handleGenbandResponse(it, IBuddyRequest.EGenbandResponseType.Approve)
    }

    fun declineAllBuddyRequests() = requests.forEach {
        if (it.type == IBuddyRequest.EBuddyRequestType.Xmpp) handleXmppResponse(it, IBuddyRequest.EXmppResponseType.Block)
        else handleGenbandResponse(it, IBuddyRequest.EGenbandResponseType.Decline)
    }

    private fun remove(request: BuddyRequest) {
        if (requests.remove(request)) fireChanged()
    }

    /**
     * Both counts are read once, so every observer receives the same pair of numbers.
     */
    private fun fireChanged() {
        val new = newRequestsCount
        val all = requests.size
        mBuddyRequestNumberObservable.notifyObservers { it.onBuddyRequestNumberChanged(new, all) }
    }

    companion object {
        private const val TAG = "BuddyRequests"
    }
}
