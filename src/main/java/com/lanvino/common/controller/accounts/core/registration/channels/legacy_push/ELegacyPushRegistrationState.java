/*
 * Registration states of the legacy push channel, each tied one to one to the generic state of the
 * same name and reported under the LegacyPush channel. getName returns the constant's name, so
 * renaming a constant changes the name its state is persisted under.
 */
package com.lanvino.common.controller.accounts.core.registration.channels.legacy_push;

import com.lanvino.common.controller.accounts.core.registration.ERegistrationState;
import com.lanvino.common.controller.accounts.core.registration.channels.ERegistrationChannel;
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelState;

/**
 * States of the push token registration with the legacy push server.
 */
public enum ELegacyPushRegistrationState implements IRegistrationChannelState {

    Unregistered(ERegistrationState.Unregistered),
    Registering(ERegistrationState.Registering),
    Registered(ERegistrationState.Registered),
    RegistrationFailed(ERegistrationState.RegistrationFailed),
    Unregistering(ERegistrationState.Unregistering);

    /**
     * Set once per constant by the constructor; getState hands it back unchanged.
     */
    private final ERegistrationState mState;

    ELegacyPushRegistrationState(ERegistrationState state) {
        mState = state;
    }

    @Override
    public ERegistrationChannel getChannel() {
        return ERegistrationChannel.LegacyPush;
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
