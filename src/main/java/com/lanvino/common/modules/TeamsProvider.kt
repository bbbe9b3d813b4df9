/*
 * Each invocation builds a new TeamsModule over the graph's accounts controller.
 */
package com.lanvino.common.modules

import com.lanvino.common.teams.TeamsModule

internal object TeamsProvider : () -> TeamsModule {
    override fun invoke() = TeamsModule(BriaGraph.accountsController)
}
