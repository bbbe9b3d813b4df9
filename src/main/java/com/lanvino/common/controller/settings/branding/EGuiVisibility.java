package com.lanvino.common.controller.settings.branding;

/**
 * Branding visibility of a screen or element.
 */
public enum EGuiVisibility {
    Enabled,
    Hidden
}
