/*
 * Supplies IAccounts by calling Accounts.get with BriaGraph's application and returning whatever
 * instance that call yields.
 */
package com.lanvino.common.modules

import com.lanvino.common.controller.accounts.core.Accounts
import com.lanvino.common.controller.accounts.core.IAccounts

internal object AccountsProvider : () -> IAccounts {
    override fun invoke(): IAccounts = Accounts.get(
            BriaGraph.application)
}
