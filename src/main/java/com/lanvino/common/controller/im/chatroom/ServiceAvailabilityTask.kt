package com.lanvino.common.controller.im.chatroom

import com.lanvino.common.util.Log
import com.counterpath.sdk.XmppMultiUserChat
import com.counterpath.sdk.pb.Xmppmultiuserchat

/**
 * Records (or forgets) the account's conference service. Once it is known, a joined-room list
 * that was parked for the account is applied and the service's room list is asked for.
 */
internal class ServiceAvailabilityTask(private val handler: ChatRoomApiImplHandler,
                                       private val evt: Xmppmultiuserchat.XmppMultiUserChatEvents.ServiceAvailabilityEvent,
                                       private val chat: XmppMultiUserChat) : Runnable {
    override fun run() {
        val account = chat.api.account
        Log.d(handler.api.TAG, "onServiceAvailability " + evt.service + " available: " + evt.available)
        if (evt.available) {
            handler.api.serviceForAccount[account.userAtDomain] = evt.service
            handler.api.pendingRoomSyncing.remove(account)?.let { handler.api.applyServerData(it, account) }
            chat.api.getRoomList()
        } else {
            handler.api.serviceForAccount.remove(account.userAtDomain)
        }
    }
}
