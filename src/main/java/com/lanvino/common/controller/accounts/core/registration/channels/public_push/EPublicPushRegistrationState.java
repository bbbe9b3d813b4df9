package com.lanvino.common.controller.accounts.core.registration.channels.public_push;

import com.lanvino.common.controller.accounts.core.registration.ERegistrationState;
import com.lanvino.common.controller.accounts.core.registration.channels.ERegistrationChannel;
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelState;

/**
 * States of the account on the public push server: created (CREATE) or deleted, then subscribed
 * (SUBSCRIBE) or not. A server error on a created account counts as a failure.
 */
public enum EPublicPushRegistrationState implements IRegistrationChannelState {

    Deleted(ERegistrationState.Unregistered),
    CreationFailed(ERegistrationState.RegistrationFailed),
    Created(ERegistrationState.Unregistered),
    Registering(ERegistrationState.Registering),
    Registered(ERegistrationState.Registered),
    RegisteredServerError(ERegistrationState.RegistrationFailed),
    RegistrationFailed(ERegistrationState.RegistrationFailed),
    RegistrationFailedServerError(ERegistrationState.RegistrationFailed),
    Unregistering(ERegistrationState.Unregistering),
    Unregistered(ERegistrationState.Unregistered);

    private final ERegistrationState mState;

    EPublicPushRegistrationState(ERegistrationState state) {
        mState = state;
    }

    @Override
    public ERegistrationChannel getChannel() {
        return ERegistrationChannel.PublicPush;
    }

    @Override
    public ERegistrationState getState() {
        return mState;
    }

    @Override
    public String getName() {
        return name();
    }
}
