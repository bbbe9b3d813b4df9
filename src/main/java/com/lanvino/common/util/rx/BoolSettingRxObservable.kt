/*
 * Boolean SettingRxObservable that reads the given setting through Settings.getBool on creation
 * and on each change.
 */
package com.lanvino.common.util.rx

import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.Settings

class BoolSettingRxObservable(
        settings: Settings,
        setting: ESetting
) : SettingRxObservable<Boolean>(settings, setting, {settings.getBool(setting)})
