/*
 * Creates a Coloring instance from the application that BriaGraph holds.
 */
package com.lanvino.common.modules

import com.lanvino.common.uiframework.coloring.Coloring

internal object ColoringProvider : () -> Coloring {
    override fun invoke() = Coloring(BriaGraph.application)
}
