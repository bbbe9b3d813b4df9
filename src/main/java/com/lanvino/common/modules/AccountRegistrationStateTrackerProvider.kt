/*
 * Creates an AccountRegistrationStateTracker over the accounts object that BriaGraph currently
 * supplies.
 */
package com.lanvino.common.modules

import com.lanvino.common.util.rx.AccountRegistrationStateTracker

internal object AccountRegistrationStateTrackerProvider : () -> AccountRegistrationStateTracker {
    override fun invoke() = AccountRegistrationStateTracker(
            BriaGraph.accounts)
}
