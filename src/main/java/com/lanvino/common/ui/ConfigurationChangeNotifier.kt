/*
 * Process-wide fan-out of configuration changes: a caller hands the new Configuration to notify,
 * and each observer registered through getObservable receives it in accept.
 */
package com.lanvino.common.ui

import android.content.res.Configuration

import com.lanvino.common.util.SyncObservableDelegate

object ConfigurationChangeNotifier {

    private val mObservers = SyncObservableDelegate<IObserver>()

    fun notify(newConfig: Configuration) {
        mObservers.notifyObservers { it.accept(newConfig) }
    }

    fun getObservable() = mObservers

    interface IObserver {
        fun accept(newConfig: Configuration)
    }
}
