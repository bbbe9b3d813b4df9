package com.lanvino.common.controller.settings.core;

/**
 * Told when the settings' owner changes, after the new owner's settings are in place.
 */
public interface ISettingsOwnerObserver {
    void onOwnerChanged();
}
