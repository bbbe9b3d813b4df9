/*
 * Extension shortcut that builds a BoolSettingRxObservable for this Settings; JvmName fixes the
 * class name seen from Java.
 */
@file:JvmName("SettingRxObservableKt")

package com.lanvino.common.util.rx

import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.Settings

fun Settings.getBoolRxObservable(setting: ESetting) = BoolSettingRxObservable(
        this,
        setting
)
