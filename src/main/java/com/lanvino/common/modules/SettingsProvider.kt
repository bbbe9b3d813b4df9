package com.lanvino.common.modules

import com.lanvino.common.controller.settings.core.Settings

/**
 * The settings of the graph's application.
 */
internal object SettingsProvider : () -> Settings {
    override fun invoke(): Settings = Settings.get(BriaGraph.application)
}
