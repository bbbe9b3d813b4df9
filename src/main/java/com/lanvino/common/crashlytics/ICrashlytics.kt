package com.lanvino.common.crashlytics

/**
 * Reports problems that do not stop the app to the crash-reporting service.
 */
interface ICrashlytics {

    /** Sends the reports kept from earlier runs. */
    fun sendPendingReports()

    fun logNonFatalIssue(tag: String, message: String)

    fun logNonFatalException(throwable: Throwable)

    /** Adds a line of context to the next report. */
    fun logContextInfo(tag: String, message: String)
}
