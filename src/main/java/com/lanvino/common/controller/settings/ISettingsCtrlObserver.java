/*
 * Combines the controller observer type with the settings-change and owner-change callbacks, so
 * one listener of SettingsCtrl gets both kinds of event.
 */
package com.lanvino.common.controller.settings;

import com.lanvino.common.controller.IRealCtrlObserver;
import com.lanvino.common.controller.settings.core.ISettingsObserver;
import com.lanvino.common.controller.settings.core.ISettingsOwnerObserver;

public interface ISettingsCtrlObserver extends IRealCtrlObserver, ISettingsObserver, ISettingsOwnerObserver {
}
