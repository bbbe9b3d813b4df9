package com.lanvino.common.controller.settings.branding;

/**
 * How DTMF digits are sent on a call. Provisioned as the ordinal.
 */
public enum EDtmfType {
    RFC,
    SIP,
    INBAND
}
