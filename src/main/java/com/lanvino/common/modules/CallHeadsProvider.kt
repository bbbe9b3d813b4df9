/*
 * Constructs a CallHeadController from the application, settings, phone controller and contacts
 * API, then returns the result of registerForShutdown with CallHeadsShutdown.
 */
package com.lanvino.common.modules

import com.lanvino.common.controller.callhead.CallHeadController

internal object CallHeadsProvider : () -> CallHeadController {
    override fun invoke() = BriaGraph.registerForShutdown(
            CallHeadController(
                    BriaGraph.application,
                    BriaGraph.settings,
                    BriaGraph.phoneCtrl,
                    BriaGraph.contactsApi),
            CallHeadsShutdown)
}
