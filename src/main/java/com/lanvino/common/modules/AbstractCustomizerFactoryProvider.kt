/*
 * Builds an AbstractCustomizerFactory from the application, settings and coloring that BriaGraph
 * holds.
 */
package com.lanvino.common.modules

import com.lanvino.common.uiframework.branding.AbstractCustomizerFactory

internal object AbstractCustomizerFactoryProvider : () -> AbstractCustomizerFactory {
    override fun invoke() = AbstractCustomizerFactory(BriaGraph.application, BriaGraph.settings, BriaGraph.coloring)
}
