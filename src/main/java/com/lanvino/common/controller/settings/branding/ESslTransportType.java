package com.lanvino.common.controller.settings.branding;

/**
 * TLS version for SIP over TLS; Highest lets the stack choose. Provisioned as the ordinal.
 */
public enum ESslTransportType {
    Highest,
    TLSv1,
    TLSv1_1,
    TLSv1_2
}
