/*
 * Builds the shortcut manager only on Android O or later with FeatureShortcutManager enabled,
 * registering it for shutdown; otherwise yields null.
 */
package com.lanvino.common.modules

import android.os.Build

import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.uiframework.helpers.BriaShortcutManager

internal object BriaGraphShortcutManagerFactory : () -> BriaShortcutManager? {
    override fun invoke(): BriaShortcutManager? {
        // The SDK check runs first, so on older devices the setting is never read.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && BriaGraph.settings.getBool(ESetting.FeatureShortcutManager)) {
            BriaGraph.registerForShutdown(BriaShortcutManager(BriaGraph.application, BriaGraph.callLogApi, BriaGraph.settings), BriaGraphShortcutManagerShutdown)
        } else {
            null
        }
    }
}
