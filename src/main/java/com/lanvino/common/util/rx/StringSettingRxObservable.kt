/*
 * String SettingRxObservable that reads the setting through Settings.getStr on creation and on
 * each change.
 */
package com.lanvino.common.util.rx

import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.Settings

class StringSettingRxObservable(
        settings: Settings,
        setting: ESetting
) : SettingRxObservable<String>(settings, setting, {settings.getStr(setting)})
