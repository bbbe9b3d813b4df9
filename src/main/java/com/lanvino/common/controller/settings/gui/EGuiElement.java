package com.lanvino.common.controller.settings.gui;

/**
 * Screens and elements whose visibility branding and provisioning can set (the GuiVisibilities
 * setting). Each has a GUI key, its name followed by "_GuiKey".
 */
public enum EGuiElement {
    Accounts,
    CallControlTransfer,
    ImAndPresenceCateg,
    ProvisionLogout,
    VoiceMailMessages;

    /**
     * The element with the given GUI key, or null.
     */
    public static EGuiElement getValue(String guiKey) {
        for (EGuiElement element : values()) {
            if ((element.name() + "_GuiKey").equals(guiKey))
                return element;
        }
        return null;
    }
}
