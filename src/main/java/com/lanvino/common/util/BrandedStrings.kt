/*
 * Chooses between two string resource IDs for the same message, based on a settings flag.
 */
package com.lanvino.common.util

import com.lanvino.common.R
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettingsReader

class BrandedStrings(private val settings: ISettingsReader<ESetting>) {

    /**
     * The FeatureGenband setting is read on every access, so the ID always follows the current
     * setting.
     */
    val cellDataConnectionIsNotEnabled: Int
        get() = if (settings.getBool(ESetting.FeatureGenband)) R.string.tCellDataConnectionIsNotEnabledGenband else R.string.tCellDataConnectionIsNotEnabled
}
