package com.lanvino.common.controller.settings.branding;

/**
 * IP version used for an account's signalling.
 */
public enum EIpVersionType {
    IPv4,
    IPv6,
    AutoPreferV4,
    AutoPreferV6
}
