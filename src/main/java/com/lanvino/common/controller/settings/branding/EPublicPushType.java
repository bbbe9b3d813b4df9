package com.lanvino.common.controller.settings.branding;

/**
 * Push mode of a SIP account: a second registration kept by the push server beside the app's own
 * (kept all the time or only while the app is away), or one registration taken over by the server.
 */
public enum EPublicPushType {
    DualPersistent,
    DualAlternate,
    SingleTakeover
}
