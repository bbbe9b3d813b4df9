package com.lanvino.common.uiframework.activities;

/**
 * Lifecycle state of the activity that a screen manager serves. NONE: not created yet.
 */
public enum EActivityState {
    NONE,
    CREATED,
    STARTED,
    RESUMED,
    PAUSED,
    STOPPED,
    DESTROYED
}
