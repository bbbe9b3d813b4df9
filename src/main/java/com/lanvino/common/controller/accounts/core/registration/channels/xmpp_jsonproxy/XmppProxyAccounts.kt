/*
 * Removes from the cloud XMPP proxy any account that this device does not hold as a push account.
 * A handler receives account state events from the cloud phone, and each event triggers a purge of
 * every listed account whose handle matches no local push account handle. The handler is added at
 * construction and again on each cloud connection if absent, after which the state of all accounts
 * is requested. Construction only attaches an observer and leaves connecting to other code.
 */
package com.lanvino.common.controller.accounts.core.registration.channels.xmpp_jsonproxy

import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.accounts.core.cloudconnector.CloudServicesManager
import com.lanvino.common.controller.accounts.core.utils.AccountsLog
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.util.Log
import com.lanvino.common.util.dumpToString
import com.counterpath.sdk.XmppAccount
import com.counterpath.sdk.XmppAccountJsonApiProxy
import com.counterpath.sdk.handler.XmppAccountJsonApiHandler
import com.counterpath.sdk.pb.Xmpp

class XmppProxyAccounts(private val accounts: IAccounts,
                        private val cloudServicesManager: CloudServicesManager
){
    private val xmppAccountJsonApiHandler : XmppAccountJsonApiHandler

    private val cloudServicesObserver : CloudServicesManager.ICloudServicesObserver

    companion object {
        private const val TAG = "XmppProxyAccounts"
    }

    init {
        // Every state event leads to a purge; the connection handle is only logged.
        xmppAccountJsonApiHandler = object : XmppAccountJsonApiHandler() {
            override fun onAccountStateEvent(connectionHandle: Int, msg: Xmpp.XmppAccountJsonApiEvents.XmppAccountStateEvent) {
                Log.d(TAG, "onAccountStateEvent connectionHandle: $connectionHandle, stateEvent: ${dumpToString(msg)}")

                purgeAccounts(msg)
            }
        }

        cloudServicesObserver = object : CloudServicesManager.ICloudServicesObserver {
            override fun onConnectionFailure() {
                // not needed
            }

            override fun endpointIdArrived() {
                // not needed
            }

            override fun onConnected() {
                //register control event listener if needed
                val handlers = XmppAccount.getXmppAccountJsonApiHandlers(cloudServicesManager.cloudXmppPhone)
                // Checked first so repeated connections do not add the same handler twice; a null
                // list is treated as no handlers.
                if (handlers == null || !handlers.contains(xmppAccountJsonApiHandler)) {
                    XmppAccount.addXmppAccountJsonApiHandler(cloudServicesManager.cloudXmppPhone, xmppAccountJsonApiHandler)
                }
                // Throws if the cloud phone is null here, since the request needs its handle.
                XmppAccountJsonApiProxy.requestStateAllAccounts((cloudServicesManager.cloudXmppPhone
                        ?: throw NullPointerException()).handle())
            }
        }

        cloudServicesManager.attachWeakObserverButDoNotConnect(cloudServicesObserver)
        XmppAccount.addXmppAccountJsonApiHandler(cloudServicesManager.cloudXmppPhone, xmppAccountJsonApiHandler)
    }

    private fun purgeAccounts(event: Xmpp.XmppAccountJsonApiEvents.XmppAccountStateEvent) {

        val xmppAccounts = accounts.accounts.filter { it.type == EAccountType.Xmpp }
        val xmppPushAccounts = xmppAccounts.filter { it.getBool(EAccountSetting.UsePushNotifications) }
        val xmppPushAccountHandles = xmppPushAccounts.map { it.getInt(EAccountSetting.XmppPushAccountHandle) }.filter { it != -1 }.toSet()
        // Handles equal to -1 are already dropped. Example: local handles {5, -1} become {5}, so
        // an event listing accounts 5 and 7 purges only 7; with no local push accounts every
        // listed account is purged.
        val accountsToPurge = event.xmppAccountStateList.filter { !xmppPushAccountHandles.contains(it.account) }

        for (accountState in accountsToPurge) {
            AccountsLog.i(TAG, "Purging account not present locally ${dumpToString(accountState)}")

            // A proxy object is built from the reported settings and handle only so the remote
            // account can be disabled and then destroyed.
            val xmppProxyAccount = XmppAccountJsonApiProxy.create(
                    cloudServicesManager.cloudXmppPhone,
                    accountState.accountSettings,
                    accountState.account)

            xmppProxyAccount.disable()
            xmppProxyAccount.destroy()
        }
    }

    fun start() {

    }
}
