package com.lanvino.common.crashlytics

/**
 * Takes reports before crash reporting is set up and drops them.
 */
class CrashlyticsStub : ICrashlytics {

    override fun sendPendingReports() {}

    override fun logNonFatalIssue(tag: String, message: String) {}

    override fun logNonFatalException(throwable: Throwable) {}

    override fun logContextInfo(tag: String, message: String) {}
}
