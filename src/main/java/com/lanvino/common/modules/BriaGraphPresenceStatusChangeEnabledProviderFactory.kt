/*
 * Builds PresenceStatusChangeEnabledProvider from the graph's settings and accounts; nothing is
 * registered for shutdown.
 */
package com.lanvino.common.modules

import com.lanvino.common.controller.presence.PresenceStatusChangeEnabledProvider

internal object BriaGraphPresenceStatusChangeEnabledProviderFactory : () -> PresenceStatusChangeEnabledProvider {
    override fun invoke() = PresenceStatusChangeEnabledProvider(
        BriaGraph.settings,
        BriaGraph.accounts
    )
}
