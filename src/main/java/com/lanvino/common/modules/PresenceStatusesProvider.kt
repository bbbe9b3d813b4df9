package com.lanvino.common.modules

import com.lanvino.common.controller.presence.PresenceStatuses

/**
 * The statuses follow the accounts until shutdown detaches them.
 */
internal object PresenceStatusesProvider : () -> PresenceStatuses {
    override fun invoke() = BriaGraph.registerForShutdown(
            PresenceStatuses(BriaGraph.settings, BriaGraph.accountsController, BriaGraph.accountsObservable),
            PresenceStatuses::shutdown)
}
