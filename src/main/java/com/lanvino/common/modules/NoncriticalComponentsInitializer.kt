/*
 * Starts noncritical components on a new daemon thread at lowest priority, so the caller returns
 * at once. The thread runs its steps in order: network init, logging audio effects, proximity
 * manager setup, review driver and analytics setup, then touching several BriaGraph services.
 * Last, it schedules startup analytics to be collected and sent after 30 seconds on the
 * computation scheduler. Success is logged, and errors go to CrashInDebug.
 */
package com.lanvino.common.modules

import android.content.Context
import android.os.Process

import com.lanvino.common.analytics.BIAnalytics
import com.lanvino.common.controller.IController
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.uiframework.helpers.ProximityManager
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.Log
import com.counterpath.sdk.android.SipPhoneAndroid

import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.schedulers.Schedulers

import java.util.concurrent.TimeUnit

import kotlin.concurrent.thread

object NoncriticalComponentsInitializer {
    const val TAG = "NoncriticalComponentsInitializer"

    /**
     * Holds the startup-analytics subscription after the setup thread has finished.
     */
    private val disposables = CompositeDisposable()

    /**
     * Each call starts a separate thread, so a second call repeats every step.
     */
    fun initialize(context: Context, controller: IController, sipPhoneAndroid: SipPhoneAndroid) {
        thread(
            start = true,
            isDaemon = true,
            name = TAG
        ) {
            Process.setThreadPriority(Process.THREAD_PRIORITY_LOWEST)

          BriaGraph.networkModule.init()

            BriaGraph.androidSoundInfo.dumpHWAudioEffectsSupportedByDeviceToLog()

          ProximityManager.create(
              context,
              controller.phoneCtrl.events.callsApi,
              controller.settingsCtrl.events
          )

          BriaGraph.goodReviewDriver.initialize()

          BIAnalytics.initializeBIEvent(context, sipPhoneAndroid, BriaGraph.settings)

          // services, created on first access
            BriaGraph.cpcCallingSchemesPattern
            BriaGraph.shortcutManager
            BriaGraph.notificationsHandler
            BriaGraph.ldapModule
            BriaGraph.genbandContactModule
            // The BroadWorks module is created only if FeatureBroadWorks reads true at this
            // moment.
            if (BriaGraph.settings.getBool(ESetting.FeatureBroadWorks)) BriaGraph.broadWorksModule

            // Initialize startup analytics
            Observable.timer(30, TimeUnit.SECONDS, Schedulers.computation()).observeOn(Schedulers.computation())
                .flatMapCompletable { BriaGraph.startupAnalytics.collectAndSend() }
                .subscribe({ Log.d(TAG, "startupAnalytics sent") }, { CrashInDebug.with(TAG, it) })
                .addTo(disposables)
        }
    }
}
