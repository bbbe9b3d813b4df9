/*
 * Receives XMPP roster callbacks from the SDK and turns them into controller work. Roster updates
 * are queued on the controller's executor, and errors are published on its error subject. Incoming
 * subscription requests become buddy requests, followed by a list-updated notification. Failed
 * updates are only logged, and presence and unsubscription events are ignored.
 */
package com.lanvino.common.controller.contacts.buddy

import com.lanvino.common.controller.accounts.core.filters.AccountsFilter
import com.lanvino.common.controller.im.XmppChatParticipantKey
import com.lanvino.common.controller.presence.BuddyPresence
import com.lanvino.common.controller.presence.refactoring.EPresenceStatus
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.Log
import com.lanvino.common.util.executeSafe
import com.lanvino.common.xmpp.BareJid
import com.counterpath.sdk.XmppRoster
import com.counterpath.sdk.handler.XmppRosterHandler
import com.counterpath.sdk.pb.Xmpproster.XmppRosterEvents

class BuddyRosterHandler(private val controller: BuddyController) : XmppRosterHandler {

    override fun onXmppRosterUpdateEvent(roster: XmppRoster, evt: XmppRosterEvents.XmppRosterUpdateEvent) {
        // Processing is handed to XmppRosterUpdateAction on the controller's executor instead of
        // running inside this callback.
        controller.executor.executeSafe(XmppRosterUpdateAction(controller, evt, roster))
    }

    override fun onXmppRosterUpdateFailedEvent(roster: XmppRoster, evt: XmppRosterEvents.XmppRosterUpdateFailedEvent) {
        Log.d(BuddyController.LOG_TAG, "onXmppRosterUpdateFailedEvent")
    }

    override fun onXmppRosterErrorEvent(roster: XmppRoster, evt: XmppRosterEvents.XmppRosterErrorEvent) {
        Log.d(BuddyController.LOG_TAG, "onXmppRosterErrorEvent: ${evt.errorText}")
        // A null error text is published as an empty string, so subscribers get a value even then.
        controller.mXmppRosterErrorEventSubject.onNext(evt.errorText ?: "")
    }

    override fun onXmppRosterSubscriptionRequestEvent(roster: XmppRoster, evt: XmppRosterEvents.XmppRosterSubscriptionRequestEvent) {
        Log.d(BuddyController.LOG_TAG, "onXmppRosterSubscriptionRequestEvent ${evt.address}")
        // A request whose address cannot be parsed into a bare JID is dropped after a debug crash
        // report.
        val from = BareJid.from(evt.address)
        if (from == null) {
            CrashInDebug.with(BuddyController.LOG_TAG, "Could not create bare jid from:${evt.address}")
            return
        }
        val rawFrom = from.rawValue
        val api = roster.api
        val xmppAccount = api.account
        // The app account is found by matching the SDK account that owns this roster; if there is
        // none, the request is dropped.
        val account = controller.accounts.getAccount(AccountsFilter.FROM_SDK_XMPP_ACCOUNT(xmppAccount))
        if (account == null) {
            CrashInDebug.with(BuddyController.LOG_TAG, "Account not found for xmppAccount:${xmppAccount.handle()}")
            return
        }

        val accountId = account.nickname
        val id = account.identifier
        val key = XmppChatParticipantKey(id, from)
        // Buddies are keyed by account identifier plus bare JID; an unknown sender gets a
        // temporary XmppBuddy that is not put into the map.
        var buddy = controller.mXmppBuddyMap.get(key)

        if (buddy == null) {
            buddy = XmppBuddy(key).apply {
                imAddress = rawFrom
            }
        }

        // A buddy taken from the map is changed in place, so the Blocked presence stays on the
        // shared entry.
        if (buddy.presence == null) {
            buddy.presence = BuddyPresence(EPresenceStatus.Blocked, "")
        }

        // The request carries the account nickname, not its identifier, as its account id.
        val request = BuddyRequest(rawFrom,
                buddy.displayName,
                accountId,
                IBuddyRequest.EBuddyRequestType.Xmpp,
                true)
        controller.mBuddyRequests.addNewBuddyRequest(request, true)
        controller.fireOnBuddyListUpdated()
    }

    override fun onXmppRosterPresenceEvent(roster: XmppRoster, evt: XmppRosterEvents.XmppRosterPresenceEvent) {
    }

    override fun onXmppRosterUnsubscriptionRequestEvent(roster: XmppRoster, evt: XmppRosterEvents.XmppRosterUnsubscriptionRequestEvent) {
    }
}
