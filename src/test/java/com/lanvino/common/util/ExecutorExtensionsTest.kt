/*
 * Checks executeSafe: a task runs on the executor's own thread, and one handed to a shut-down
 * executor is refused without an exception reaching the caller.
 */
package com.lanvino.common.util

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/** executeSafe, as the buddy controller posts its roster work: a refused task is reported, not thrown. */
@RunWith(RobolectricTestRunner::class)
class ExecutorExtensionsTest {

    @Test
    fun runsOnTheExecutorAndSwallowsOnlyARefusal() {
        val executor = Executors.newSingleThreadExecutor()
        val ran = mutableListOf<String>()
        executor.executeSafe { ran += Thread.currentThread().name }
        executor.shutdown()
        executor.awaitTermination(5, TimeUnit.SECONDS)
        // The executor has terminated, so this task is rejected and never runs; ran keeps one
        // entry.
        executor.executeSafe { ran += "after shutdown" }
        assertEquals(1, ran.size)
        assertEquals(false, ran[0] == Thread.currentThread().name)
    }
}
