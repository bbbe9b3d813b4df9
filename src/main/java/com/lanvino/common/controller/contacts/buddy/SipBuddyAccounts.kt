/*
 * Returns one SIP account with IM presence enabled that is registered and whose domain setting
 * parses to the given server.
 */
package com.lanvino.common.controller.contacts.buddy

import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.accounts.core.filters.IAccountsFilter
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.im.Server
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.util.Optional

class SipBuddyAccounts(private val accounts: IAccounts) {

    fun findRegisteredAccountForServer(server: Server): Optional<Account> {

        // All four checks must pass. The domain string is parsed into a Server and compared by
        // equality, so an account on the same server that is unregistered or has presence disabled
        // is skipped.
        val result = accounts.getAccount(IAccountsFilter { account ->
            account.getType() == EAccountType.Sip && account.getBool(EAccountSetting.IsIMPresence)
                    && Server.tryCreateFromString(account.getStr(EAccountSetting.Domain)) == server
                    && account.getState() == ERegistrationState.Registered
        })
        // Wraps the possibly null lookup result in an Optional, so callers test for presence
        // instead of handling null.
        return Optional.fromNullable(result)
    }

}
