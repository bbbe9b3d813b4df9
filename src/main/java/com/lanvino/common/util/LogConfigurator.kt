/*
 * Sets up app logging in two stages: first from the build configuration, then again on each
 * emission of the settings observable. Call applyBuildConfigurationAndSettings once at startup; it
 * stores the application for the subscription callback, and shutdown disposes of that
 * subscription.
 */
package com.lanvino.common.util

import android.app.Application
import android.os.Process
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.SettingsObservable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

object LogConfigurator {
    fun applyBuildConfigurationAndSettings(context: Application) {
        mContext = context
        AndroidLog.d(TAG, "initialize logging [start]")
        // Logging starts enabled unless the build allows logs to be disabled; the settings
        // callback can turn it back on.
        Log.setEnabled(!Utils.canDisableLogs(context))
        AndroidLog.d(TAG, "onCreate(), pid = ${Process.myPid()}")
        Log.initialize(context)
        Log.setFileName("${Utils.Build.getProjectName(context)}.log")
        Log.setDestination(1)
        if (!Utils.Build.isGoodDynamicsBuild(context)) {
            Log.addDestination(2)
        }
        Log.d(TAG, "init() called, appContext = $this, pid = ${Process.myPid()}")

        Log.d(TAG, "initialize logging [end]")

        // The callbacks run on the computation scheduler, and errors in the stream go to
        // CrashInDebug.
        mDisposable = SettingsObservable.getObservable()
                .observeOn(Schedulers.computation())
                .subscribe({ settings ->
                    Log.d(TAG, "initialize logging with settings [start]")
                    if (settings.getBool(ESetting.FeatureSimplifiedClientLog)) {
                        // Called again on every emission while the flag is on; repeated adds of
                        // the same destination are left to Log.
                        Log.addDestination(4)
                    }
                    // For example, where logs can be disabled and VerboseLogging is off, logging
                    // is turned off; with VerboseLogging on, it is turned back on.
                    Log.setEnabled(!Utils.canDisableLogs(mContext) || settings.getBool(ESetting.VerboseLogging))
                    LogUtils.logGeneralInfo(context)
                    Log.d(TAG, "initialize logging with settings [end]")
                }, { throwable -> CrashInDebug.with(TAG, throwable) })
    }

    fun shutdown() {
        // Does nothing if no subscription was made, since mDisposable is then null.
        mDisposable?.dispose()
    }

    private var mDisposable: Disposable? = null

    private lateinit var mContext: Application
    private var TAG = "LogConfigurator"
}
