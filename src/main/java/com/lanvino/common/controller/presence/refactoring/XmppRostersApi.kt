/*
 * Reacts to XMPP roster update events by keeping one vCard handle for each account, keyed by the
 * account's handle value. On an update it looks the account up in the map: if there is no entry,
 * it creates a new vCard through the account's XmppApiVCard and stores its handle; otherwise it
 * requests the stored vCard.
 */
package com.lanvino.common.controller.presence.refactoring

import com.lanvino.common.sdkwrapper.SipStackManager
import com.lanvino.common.util.ThreadExecutors
import com.counterpath.sdk.XmppRoster
import com.counterpath.sdk.XmppApiVCard
import com.counterpath.sdk.handler.XmppRosterHandler
import com.counterpath.sdk.pb.Xmpproster

class XmppRostersApi : XmppRosterHandler {

    private lateinit var stackManager: SipStackManager
    /**
     * Maps an account handle value to a vCard handle value.
     */
    private val vCardMap: HashMap<Int, Int> = HashMap()

    override fun onXmppRosterUpdateEvent(roster: XmppRoster, evt: Xmpproster.XmppRosterEvents.XmppRosterUpdateEvent) {
        val account = roster.api.account
        val cardApi = XmppApiVCard.get(account)
        val vCard = vCardMap[account.handle().get()]
        // On the first update for an account only the handle is created and stored; getVCard runs
        // on later updates.
        if (vCard == null) {
            // no vCard known for this account yet, create one and remember its handle
            cardApi.newVCard()
                    .handle()
                    .run { vCardMap[account.handle().get()] = this }
        } else {
            cardApi.getVCard(vCard)
        }
    }


    override fun onXmppRosterErrorEvent(p0: XmppRoster?, p1: Xmpproster.XmppRosterEvents.XmppRosterErrorEvent?) {
        TODO("not implemented")
    }

    override fun onXmppRosterUpdateFailedEvent(p0: XmppRoster?, p1: Xmpproster.XmppRosterEvents.XmppRosterUpdateFailedEvent?) {
        TODO("not implemented")
    }

    override fun onXmppRosterUnsubscriptionRequestEvent(p0: XmppRoster?, p1: Xmpproster.XmppRosterEvents.XmppRosterUnsubscriptionRequestEvent?) {
        TODO("not implemented")
    }

    override fun onXmppRosterSubscriptionRequestEvent(p0: XmppRoster?, p1: Xmpproster.XmppRosterEvents.XmppRosterSubscriptionRequestEvent?) {
        TODO("not implemented")
    }

    override fun onXmppRosterPresenceEvent(p0: XmppRoster?, p1: Xmpproster.XmppRosterEvents.XmppRosterPresenceEvent?) {
        TODO("not implemented")
    }

    private fun offload(task:Runnable) : Boolean {
        return ThreadExecutors.scheduleLightWork(task)
    }
}
