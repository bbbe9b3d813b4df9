/*
 * Each invocation creates a new aggregator, so no two callers share one.
 */
package com.lanvino.common.modules

import com.lanvino.common.controller.coordinatedevents.CoordinatedEventAggregator

internal object CoordinatedEventAggregatorProvider : () -> CoordinatedEventAggregator {
    override fun invoke() = CoordinatedEventAggregator()
}
