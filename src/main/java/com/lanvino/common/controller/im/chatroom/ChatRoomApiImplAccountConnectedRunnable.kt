/*
 * Runs when an XMPP account connects. It marks the account active, disposes the old subscription
 * and destroys the old joined-room sync API for it, then stores a fresh API and subscribes to its
 * room-list changes. The subscription is made before fetchAndUpdate, so that fetch's result has a
 * listener.
 */
package com.lanvino.common.controller.im.chatroom

import com.lanvino.common.controller.im.chatroom.joinedroom.JoinedRoomSyncApiImpl
import com.lanvino.common.util.Log
import com.counterpath.sdk.XmppAccount

internal class ChatRoomApiImplAccountConnectedRunnable(val impl: ChatRoomApiImpl, private val xmppAccount: XmppAccount) : Runnable {
    override fun run() {
        Log.d(impl.TAG, "accountConnected " + xmppAccount.getUserAtDomain())
        impl.activeAccounts.add(xmppAccount)
        // A stale sync API from an earlier connection is released before the new one is stored.
        impl.syncDisposables.remove(xmppAccount)?.dispose()
        impl.joinedRoomSyncApis.remove(xmppAccount)?.destroy()
        val api = JoinedRoomSyncApiImpl(xmppAccount, impl.imExecutorService!!, impl.chatRoomRepo!!)
        impl.joinedRoomSyncApis.put(xmppAccount, api)
        impl.syncDisposables.put(xmppAccount, api.joinRoomsListChangedObservable()
                .subscribe(
                        {
                            // A list that arrives before a service exists for the account's
                            // user@domain is parked in pendingRoomSyncing, keyed by account, and
                            // is not applied yet.
                            if (impl.serviceForAccount.containsKey(xmppAccount.getUserAtDomain())) {
                                impl.applyServerData(it, xmppAccount)
                            } else {
                                impl.pendingRoomSyncing.put(xmppAccount, it)
                            }
                        },
                        {
                            Log.e(impl.TAG, "on Error: " + it.message)
                        },
                        {

                        }))
        api.fetchAndUpdate()
    }
}
