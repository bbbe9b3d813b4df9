package com.lanvino.common.controller.settings.branding;

/**
 * Regional ringback tone played while an outgoing call rings. Provisioned as the ordinal.
 */
public enum ERingbackToneType {
    NorthAmerica,
    Europe,
    UnitedKingdom
}
