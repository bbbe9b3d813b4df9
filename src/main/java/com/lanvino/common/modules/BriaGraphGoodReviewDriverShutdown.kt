package com.lanvino.common.modules

import com.lanvino.common.modules.store.GoodReviewDriver

/**
 * Shutdown hook for the review driver, paired with its factory through registerForShutdown.
 */
internal object BriaGraphGoodReviewDriverShutdown : (GoodReviewDriver) -> Unit {
    override fun invoke(it: GoodReviewDriver) {
        it.shutdown()
    }
}
