/*
 * Builds the Genband contact module only when the FeatureGenband setting is true, and yields null
 * otherwise. It first blocks for the SIP stack manager, then passes it with the graph's
 * application, controllers, observables and network module, and registers the module with its
 * shutdown hook.
 */
package com.lanvino.common.modules

import com.lanvino.common.controller.contacts.genband.GenbandContactModule
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.sdkwrapper.SipStackManagerInstanceObservable

internal object BriaGraphGenbandContactModuleFactory : () -> GenbandContactModule? {
    override fun invoke() = if (BriaGraph.settings.getBool(ESetting.FeatureGenband)) {
        // The SIP stack manager is fetched before the other dependencies are resolved
        val sipStackManager = SipStackManagerInstanceObservable.getObservable().blockingFirst()
        BriaGraph.registerForShutdown(
            GenbandContactModule(
                BriaGraph.application,
                BriaGraph.accountsController,
                BriaGraph.presenceController,
                BriaGraph.presenceObservable,
                BriaGraph.buddyCtrl,
                BriaGraph.networkModule,
                BriaGraph.buddyObservable,
                sipStackManager
            ),
            BriaGraphGenbandContactModuleShutdown
        )
    } else null
}
