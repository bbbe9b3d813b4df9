/*
 * Builds a BroadworksModule from BriaGraph's settings, application and accounts, plus the
 * observable that ControllerObservable.getObservable returns at the moment of the call.
 */
package com.lanvino.common.modules

import com.lanvino.common.controller.ControllerObservable
import com.lanvino.common.controller.broadworks.BroadworksModule

internal object BroadWorksModuleProvider : () -> BroadworksModule {
    override fun invoke() = BroadworksModule(
            BriaGraph.settings,
            BriaGraph.application,
            ControllerObservable.getObservable(),
            BriaGraph.accounts)
}
