package com.lanvino.common.controller.accounts.core.registration;

/**
 * The generic registration state of a channel or of a whole account, as seen outside the
 * channels. Each channel state enum maps its own states onto one of these.
 */
public enum ERegistrationState {
    Unregistered,
    Registering,
    Registered,
    RegistrationFailed,
    Unregistering
}
