/*
 * Remote-sync channel states, each mapped to a generic state fixed at the constant and reported
 * under the RemoteSync channel. There is no disconnecting step, so a state from this channel never
 * maps to generic Unregistering. getName returns the constant name, so renaming one changes its
 * persisted name.
 */
package com.lanvino.common.controller.accounts.core.registration.channels.remote_sync;

import com.lanvino.common.controller.accounts.core.registration.ERegistrationState;
import com.lanvino.common.controller.accounts.core.registration.channels.ERegistrationChannel;
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelState;

/**
 * States of an SMS API account, mirroring the shared remote-sync connection.
 */
public enum ERemoteSyncRegistrationState implements IRegistrationChannelState {

    Disconnected(ERegistrationState.Unregistered),
    Connecting(ERegistrationState.Registering),
    Connected(ERegistrationState.Registered),
    ConnectionFailed(ERegistrationState.RegistrationFailed);

    /**
     * Fixed per constant; getState returns it.
     */
    private final ERegistrationState mState;

    ERemoteSyncRegistrationState(ERegistrationState state) {
        mState = state;
    }

    @Override
    public ERegistrationChannel getChannel() {
        return ERegistrationChannel.RemoteSync;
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
