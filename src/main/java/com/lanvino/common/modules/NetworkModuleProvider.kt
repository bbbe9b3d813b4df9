package com.lanvino.common.modules

import com.lanvino.common.network.NetworkModule

/**
 * Observers are told of changes only after init(), which the non-critical start calls.
 */
internal object NetworkModuleProvider : () -> NetworkModule {
    override fun invoke() = NetworkModule(BriaGraph.application)
}
