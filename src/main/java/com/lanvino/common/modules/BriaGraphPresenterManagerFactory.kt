/*
 * Creates a new PresenterManager and registers it so the shutdown hook calls its shutdown method.
 */
package com.lanvino.common.modules

import com.lanvino.common.uiframework.presenters.PresenterManager

internal object BriaGraphPresenterManagerFactory : () -> PresenterManager {
    override fun invoke() = BriaGraph.registerForShutdown(
        PresenterManager(),
        BriaGraphPresenterManagerShutdown
    )
}
