/*
 * Creates SipBuddyAccounts from the graph's accounts; no shutdown hook is registered.
 */
package com.lanvino.common.modules

import com.lanvino.common.controller.contacts.buddy.SipBuddyAccounts

internal object BriaGraphSipBuddyAccountsFactory : () -> SipBuddyAccounts {
    override fun invoke() = SipBuddyAccounts(BriaGraph.accounts)
}
