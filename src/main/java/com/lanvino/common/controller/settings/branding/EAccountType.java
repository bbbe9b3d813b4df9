package com.lanvino.common.controller.settings.branding;

/**
 * Protocol of an account.
 */
public enum EAccountType {
    Sip,
    Xmpp,
    SmsApi;

    /**
     * Like valueOf, ignoring case ("sip", "XMPP"); throws IllegalArgumentException for unknown names.
     */
    public static EAccountType valueOfIgnoreCase(String name) {
        for (EAccountType type : values()) {
            if (type.name().equalsIgnoreCase(name))
                return type;
        }
        throw new IllegalArgumentException("Unknown account type: " + name);
    }
}
