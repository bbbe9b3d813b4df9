/*
 * Finds the team account, which is the first XMPP account whose Hardwired setting is true. A buddy
 * counts as a team member when its key's account identifier equals that account's identifier. The
 * accounts are searched again on every call.
 */
package com.lanvino.common.teams

import com.lanvino.common.controller.accounts.IAccountsCtrlActions
import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.contacts.buddy.Buddy
import com.lanvino.common.controller.contacts.buddy.XmppBuddy
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.branding.EAccountType

class TeamsModule(private val accountsCtrl: IAccountsCtrlActions) {

    fun getTeamAccount(): Account? {
        return accountsCtrl.getAccounts()
                .filter { it.type == EAccountType.Xmpp }
                .firstOrNull { it.getBool(EAccountSetting.Hardwired) }
    }

    fun isBuddyFromTeam(buddy: Buddy?): Boolean {
        if (buddy !is XmppBuddy) return false
        // An empty identifier is rejected early, so it never matches.
        if (buddy.key.accountIdentifier.isEmpty()) return false
        // Gives false when there is no team account, because a string never equals null.
        return buddy.key.accountIdentifier == getTeamAccount()?.identifier
    }
}
