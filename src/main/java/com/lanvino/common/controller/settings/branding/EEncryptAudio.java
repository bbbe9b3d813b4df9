package com.lanvino.common.controller.settings.branding;

/**
 * Whether call audio is encrypted (SRTP). Provisioned as the ordinal.
 */
public enum EEncryptAudio {
    Never,
    Always
}
