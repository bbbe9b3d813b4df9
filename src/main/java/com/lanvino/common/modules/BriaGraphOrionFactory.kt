/*
 * Creates an Orion instance from the application, with no shutdown registration.
 */
package com.lanvino.common.modules

import com.lanvino.common.uiframework.activities.Orion

internal object BriaGraphOrionFactory : () -> Orion {
    override fun invoke() = Orion(BriaGraph.application)
}
