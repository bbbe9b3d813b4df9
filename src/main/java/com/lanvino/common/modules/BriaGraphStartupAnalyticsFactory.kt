/*
 * Builds StartupAnalytics from the buddy controller and the IM controller's imData, without any
 * shutdown registration.
 */
package com.lanvino.common.modules

import com.lanvino.common.analytics.StartupAnalytics

internal object BriaGraphStartupAnalyticsFactory : () -> StartupAnalytics {
    override fun invoke() =
        StartupAnalytics(
            BriaGraph.buddyCtrl,
            BriaGraph.imCtrl.imData
        )
}
