package com.lanvino.common.controller.settings.branding;

/**
 * Use of reliable provisional responses (PRACK). Provisioned as the ordinal.
 */
public enum EPrackMode {
    Disabled,
    Supported,
    Required
}
