/*
 * Applies one SDK XMPP roster update event to the buddy controller's in-memory XMPP buddy map. It
 * first resolves the app account behind the SDK account and requests vCards. Added entries create
 * or refresh buddies. On a full update, the account's buddies missing from the roster are pruned.
 * Removed entries are deleted from both the map and the repository, and updated entries get a new
 * subscription and display name. Keys combine the account identifier with the bare JID, so one
 * contact on two accounts stays two buddies.
 */
package com.lanvino.common.controller.contacts.buddy

import com.lanvino.common.controller.accounts.core.filters.AccountsFilter
import com.lanvino.common.controller.buddy.XmppBuddyObservables
import com.lanvino.common.controller.im.ImpsUtils
import com.lanvino.common.controller.im.XmppChatParticipantKey
import com.lanvino.common.controller.presence.BuddyPresence
import com.lanvino.common.controller.presence.refactoring.EPresenceStatus
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.Log
import com.lanvino.common.xmpp.BareJid
import com.lanvino.common.xmpp.XmppSubscriptionState
import com.counterpath.sdk.XmppRoster
import com.counterpath.sdk.pb.Xmpproster

internal class XmppRosterUpdateAction(private val controller: BuddyController, private val evt: Xmpproster.XmppRosterEvents.XmppRosterUpdateEvent, private val roster: XmppRoster) : Function0<Unit> {
    override fun invoke() {
        Log.inDebug(BuddyController.LOG_TAG,"onXmppRosterUpdateEvent - added: " + evt.addedCount + ", removed: " + evt.removedCount + ", updated: " + evt.updatedCount)
        val account = roster.api.account
        // Without a matching app account there is no identifier to key buddies with. The whole
        // event is then dropped, and no buddy-list update fires.
        val xmppAccount = controller.accounts.getAccount(AccountsFilter.FROM_SDK_XMPP_ACCOUNT(account))
        if (xmppAccount == null) {
            Log.w(BuddyController.LOG_TAG, "Account not found: " + account.handle())
            return
        }
        // The account's own vCard is requested on every roster event, before any per-buddy fetch.
        val xmppVCard = controller.getOrCreateXmppVCard(account)
        xmppVCard.fetchVCard(ImpsUtils.getAddressWithDomain(xmppAccount))
        for (i in 0 until evt.addedCount) {

            val update = evt.getAdded(i).item

            val bareJid = BareJid.from(update.address)


            // Entries whose address gives no bare JID are reported through CrashInDebug and
            // skipped; the rest of the event still runs.
            if (bareJid == null) {
                CrashInDebug.with(BuddyController.LOG_TAG, "Could not create bare jid: " + update.address)
                continue
            }

            val participantKey = XmppChatParticipantKey(xmppAccount.identifier, bareJid)
            var xmppBuddy = controller.mXmppBuddyMap[participantKey]

            // A buddy already in the map is reused, so a re-added JID keeps its object and only
            // its fields change.
            if (xmppBuddy == null) {
                xmppBuddy = XmppBuddy(participantKey)
                controller.mXmppBuddyMap[xmppBuddy.key] = xmppBuddy
            }

            xmppBuddy.subscription = XmppSubscriptionState.fromSdkValue(update.subscription)
            xmppBuddy.imAddress = bareJid.rawValue
            xmppBuddy.displayName = update.displayName

            // Presence is reset for every added entry: Offline when the user is subscribed to this
            // buddy, otherwise Blocked.
            val presenseStatus : EPresenceStatus = if (xmppBuddy.userIsSubscribedToThisBuddy()) EPresenceStatus.Offline else EPresenceStatus.Blocked
            xmppBuddy.presence = BuddyPresence(presenseStatus, "")

            // Only buddies whose subscription is not None get their vCard fetched.
            if (xmppBuddy.subscription != XmppSubscriptionState.None)
                xmppVCard.fetchVCard(bareJid.rawValue)

            // Observers are notified for every added entry, including buddies that were already in
            // the map.
            XmppBuddyObservables.notifyNewBuddy(xmppBuddy)
            Log.inDebug(BuddyController.LOG_TAG,"onXmppRosterUpdateEvent - added " + bareJid + ", subscription: " + xmppBuddy.subscription)
        }
        // This runs after the add loop, so each buddy just added has its key in actualBuddyKeys
        // and survives the prune.
        if (evt.fullUpdate) {
            // Drop this account's buddies that are no longer in the full roster
            val addedJids = evt.addedList.mapNotNull {
                BareJid.from(it.item.address)
            }
            // Keys are rebuilt the same way as in the add loop. For added JIDs a and b, for
            // example, any key of this account other than (account, a) and (account, b) is
            // removed. Addresses that give no JID are dropped by mapNotNull.
            val actualBuddyKeys = addedJids.map { XmppChatParticipantKey(xmppAccount.identifier, it) }
            val iterator = controller.mXmppBuddyMap.keys().iterator()
            while (iterator.hasNext()) {
                val key = iterator.next()
                // Keys of other accounts are never touched, since a roster event covers only one
                // account.
                if (key.accountIdentifier != xmppAccount.identifier) {
                    continue
                }
                if (!actualBuddyKeys.contains(key)) {
                    controller.mXmppBuddyMap.remove(key)
                }
            }
            // Once the map is trimmed, the controller prunes its local XMPP database for this
            // account.
            controller.pruneLocalXmppDb(xmppAccount)

        }

        // Removals come after additions and pruning, so a JID that is both added and removed in
        // one event ends up removed.
        for (i in 0 until evt.removedCount) {
            val update = evt.getRemoved(i)

            val bareJid = BareJid.from(update.address)

            if (bareJid == null) {
                CrashInDebug.with(BuddyController.LOG_TAG, "Could not create bare jid: " + update.address)
                continue
            }

            Log.inDebug(BuddyController.LOG_TAG,"onXmppRosterUpdateEvent - removing " + bareJid)
            val participantKey = XmppChatParticipantKey(xmppAccount.identifier, bareJid)

            val removed = controller.mXmppBuddyMap.remove(participantKey)

            // A missing map entry is logged as an error, but the repository delete below still
            // runs. Stored data is cleared even when the map was already out of sync.
            if (removed == null)
                Log.e(BuddyController.LOG_TAG, "onXmppRosterUpdateEvent - unexpected case, " + participantKey + " NOT in buddy list!")

            controller.mXmppBuddyRepository.deleteBuddy(participantKey)
        }

        for (i in 0 until evt.updatedCount) {
            val update = evt.getUpdated(i).item

            val bareJid = BareJid.from(update.address)

            if (bareJid == null) {
                CrashInDebug.with(BuddyController.LOG_TAG, "Could not create bare jid: " + update.address)
                continue
            }

            val subscription = XmppSubscriptionState.fromSdkValue(update.subscription)
            val partKey = XmppChatParticipantKey(xmppAccount.identifier, bareJid)
            val xmppBuddy = controller.mXmppBuddyMap[partKey]

            // An update for a JID not in the map changes nothing in memory, but the vCard fetch
            // below still happens.
            if (xmppBuddy != null) {
                xmppBuddy.subscription = subscription
                xmppBuddy.displayName = update.displayName
                // Presence is forced to Blocked only when the user is not subscribed. Otherwise
                // the current presence is kept, unlike the add path, which always resets it.
                if (!xmppBuddy.userIsSubscribedToThisBuddy()) {
                    xmppBuddy.presence = BuddyPresence(EPresenceStatus.Blocked, "")
                }
            }

            if (subscription != XmppSubscriptionState.None)
                xmppVCard.fetchVCard(bareJid.rawValue)
            Log.inDebug(BuddyController.LOG_TAG,"onXmppRosterUpdateEvent - updated " + bareJid + ", subsription: " + subscription)
        }

        // One notification follows all three lists, so observers see the map's final state for
        // this event.
        controller.fireOnBuddyListUpdated()
    }
}
