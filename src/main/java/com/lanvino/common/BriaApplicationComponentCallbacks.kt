/*
 * Passes process-wide callbacks on to the app's observables: hiding the UI signals a move to
 * background, and each configuration change is passed to the configuration notifier. The
 * low-memory callback is ignored.
 */
package com.lanvino.common

import android.content.ComponentCallbacks2
import android.content.res.Configuration

import com.lanvino.common.modules.android.BackgroundOrForegroundObservable
import com.lanvino.common.modules.android.BackgroundOrForegroundState
import com.lanvino.common.ui.ConfigurationChangeNotifier
import com.lanvino.common.util.Log

class BriaApplicationComponentCallbacks : ComponentCallbacks2 {

    companion object {
        const val TAG = "BriaApplicationComponentCallbacks"
    }

    override fun onTrimMemory(level: Int) {
        Log.d(TAG, "onTrimMemory(), level = $level")

        // Only the UI-hidden level counts as going to background. All other trim levels are just
        // logged.
        if (level == ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN) {
            BackgroundOrForegroundObservable.notify(BackgroundOrForegroundState.Background)
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        Log.d(TAG, "newConfig: $newConfig")
        ConfigurationChangeNotifier.notify(newConfig)
    }

    override fun onLowMemory() {}
}
