package com.lanvino.common.controller.settings.branding;

/**
 * A branded entry of the dialer's quick-start menu: an icon name and the text shown.
 */
public class CustomQuickStartMenuItem {
    public String icon;
    public String displayText;
}
