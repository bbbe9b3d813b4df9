/*
 * Constructs a CallLogApiImpl from BriaGraph's application, settings and BroadWorks module,
 * registered with CallLogApiShutdown through registerForShutdown.
 */
package com.lanvino.common.modules

import com.lanvino.common.controller.calllog.CallLogApiImpl

internal object CallLogApiProvider : () -> CallLogApiImpl {
    override fun invoke() = BriaGraph.registerForShutdown(
            CallLogApiImpl(
                    BriaGraph.application,
                    BriaGraph.settings,
                    BriaGraph.broadWorksModule),
            CallLogApiShutdown)
}
