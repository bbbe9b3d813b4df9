/*
 * Creates a fresh XmppProxyAccounts on every invoke, passing BriaGraph's accounts and cloud
 * services manager.
 */
package com.lanvino.common.modules

import com.lanvino.common.controller.accounts.core.registration.channels.xmpp_jsonproxy.XmppProxyAccounts

internal object BriaGraphXmppProxyAccounts : () -> XmppProxyAccounts {
    override fun invoke() = XmppProxyAccounts(BriaGraph.accounts, BriaGraph.cloudServicesManager)
}
