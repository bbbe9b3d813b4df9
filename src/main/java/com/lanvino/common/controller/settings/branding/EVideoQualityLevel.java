package com.lanvino.common.controller.settings.branding;

/**
 * Video quality for a network type. Provisioned as the ordinal.
 */
public enum EVideoQualityLevel {
    Low,
    Standard,
    High
}
