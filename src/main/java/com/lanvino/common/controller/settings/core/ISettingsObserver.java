package com.lanvino.common.controller.settings.core;

import com.lanvino.common.controller.settings.ESetting;

import java.util.Set;

/**
 * Told of changed settings; an observer attached for some settings is told only of those.
 */
public interface ISettingsObserver {
    void onSettingsChanged(Set<ESetting> changedSettings);
}
