/*
 * Submits work to an executor and reports a failure to submit, such as a rejection, to
 * CrashInDebug instead of throwing it; exceptions thrown later inside the runnable are not caught
 * here.
 */
package com.lanvino.common.util

import java.util.concurrent.Executor

inline fun Executor.executeSafe(crossinline runnable: () -> Unit) {
    try {
        execute { runnable() }
    } catch (ex: Throwable) {
        CrashInDebug.with("Executor.executeSafe", ex)
    }
}
