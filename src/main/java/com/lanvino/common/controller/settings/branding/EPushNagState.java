package com.lanvino.common.controller.settings.branding;

/**
 * Progress of the prompt that asks the user to turn push notifications on.
 */
public enum EPushNagState {
    PendingNextLaunch,
    Pending,
    ResponseLater
}
