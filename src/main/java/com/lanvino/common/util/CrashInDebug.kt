/*
 * Sends errors to the Android log and, as non-fatal issues, to a crash reporter that starts as a
 * stub until init supplies a real one.
 */
package com.lanvino.common.util

import android.widget.Toast
import com.lanvino.common.crashlytics.CrashlyticsStub
import com.lanvino.common.crashlytics.ICrashlytics
import com.lanvino.common.modules.BriaGraph

object CrashInDebug {

    private var tests: Boolean = false
    /**
     * With the stub as the default, with() can be called before init; reports made that early
     * reach only the stub.
     */
    private var crashlytics: ICrashlytics = CrashlyticsStub()

    fun init(crashlytics: ICrashlytics) {
        this.crashlytics = crashlytics
    }

    fun overrideForTest() {
        tests = true
    }

    @JvmStatic
    fun with(tag: String?, withMessage: String) {
        Log.e(tag, withMessage)
        // A null tag becomes an empty string here, while Log.e above still receives the raw null.
        crashlytics.logNonFatalIssue(tag ?: "", withMessage)
    }

    @JvmStatic
    fun with(tag: String?, throwable: Throwable?) {
        Log.e(tag, throwable?.message, throwable)
        // A null throwable is still logged, with a null message, but nothing is reported to the
        // crash reporter.
        throwable?.run {
            crashlytics.logNonFatalException(this)
        }
    }

    private fun crash(message: String) {
        if (tests) {
            throw RuntimeException(message)
        }

        ThreadExecutors.scheduleForegroundWork(Runnable {
            for (i in 1..6) {
                Toast.makeText(BriaGraph.application, "Bria has crashed in debug: $message", Toast.LENGTH_LONG).show()
            }
        })

        Thread.sleep(15000)
        System.exit(-1)
    }
}
