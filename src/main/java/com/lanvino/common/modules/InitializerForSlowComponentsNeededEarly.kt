package com.lanvino.common.modules

import com.lanvino.common.startup.MainActivityDependencies

import kotlin.concurrent.thread

/**
 * Builds, on a background thread at start, what the first screen reads and is slow to make, so the
 * main thread does not wait for it later.
 */
object InitializerForSlowComponentsNeededEarly {

    @JvmStatic
    fun initialize() {
        thread(isDaemon = true, name = "Slow-components-init-thread") {
            MainActivityDependencies.preload()
        }
    }
}
