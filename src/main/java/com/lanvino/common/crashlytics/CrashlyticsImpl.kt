package com.lanvino.common.crashlytics

import com.google.firebase.crashlytics.FirebaseCrashlytics

/**
 * Sends reports to Firebase Crashlytics. An issue without an exception is recorded as a
 * [NonFatalIssue] whose message is "tag: message".
 */
class CrashlyticsImpl : ICrashlytics {

    private val crashlytics = FirebaseCrashlytics.getInstance()

    override fun sendPendingReports() {
        crashlytics.sendUnsentReports()
    }

    override fun logNonFatalIssue(tag: String, message: String) {
        crashlytics.recordException(NonFatalIssue("$tag: $message"))
    }

    override fun logNonFatalException(throwable: Throwable) {
        crashlytics.recordException(throwable)
    }

    override fun logContextInfo(tag: String, message: String) {
        crashlytics.log("$tag: $message")
    }

    class NonFatalIssue(message: String) : Exception(message)
}
