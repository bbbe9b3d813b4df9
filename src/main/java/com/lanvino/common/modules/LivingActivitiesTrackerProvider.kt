/*
 * Each invocation builds a new LivingActivitiesTracker bound to the graph's application.
 */
package com.lanvino.common.modules

import com.lanvino.common.modules.android.LivingActivitiesTracker

internal object LivingActivitiesTrackerProvider : () -> LivingActivitiesTracker {
    override fun invoke() = LivingActivitiesTracker(BriaGraph.application)
}
