package com.lanvino.common.controller.settings.branding;

/**
 * SIP signalling transport, with the value the SIP stack uses for it.
 */
public enum ESipTransportType {
    AUTO(1),
    UDP(2),
    TCP(3),
    TLS(4);

    private final int mSdkValue;

    ESipTransportType(int sdkValue) {
        mSdkValue = sdkValue;
    }

    /**
     * The transport for a SIP stack value; unknown values give AUTO.
     */
    public static ESipTransportType mapFromSdkValue(int sdkValue) {
        for (ESipTransportType type : values()) {
            if (type.mSdkValue == sdkValue)
                return type;
        }
        return AUTO;
    }
}
