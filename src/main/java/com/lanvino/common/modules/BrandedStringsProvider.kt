/*
 * Creates BrandedStrings backed by the settings that BriaGraph supplies.
 */
package com.lanvino.common.modules

import com.lanvino.common.util.BrandedStrings

internal object BrandedStringsProvider : () -> BrandedStrings {
    override fun invoke() = BrandedStrings(BriaGraph.settings)
}
