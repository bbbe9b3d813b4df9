/*
 * Creates the own-presence repository backed by the graph's settings; no shutdown hook is
 * registered.
 */
package com.lanvino.common.modules

import com.lanvino.common.controller.presence.OwnPresenceRepository

internal object BriaGraphOwnPresenceRepositoryFactory : () -> OwnPresenceRepository {
    override fun invoke() = OwnPresenceRepository(BriaGraph.settings)
}
