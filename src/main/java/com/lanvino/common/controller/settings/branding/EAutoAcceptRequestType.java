package com.lanvino.common.controller.settings.branding;

/**
 * How incoming presence subscription requests are handled. Provisioned as the ordinal.
 */
public enum EAutoAcceptRequestType {
    Prompt,
    Always
}
