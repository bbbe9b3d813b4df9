/*
 * Lists the states of the Stretto tunnel channel. Each one is tied to a generic
 * ERegistrationState, so code that works across channels can read the shared meaning while this
 * channel keeps its own names; here the mapping is one to one.
 */
package com.lanvino.common.controller.accounts.core.registration.channels.stretto_tunnel;

import com.lanvino.common.controller.accounts.core.registration.ERegistrationState;
import com.lanvino.common.controller.accounts.core.registration.channels.ERegistrationChannel;
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelState;

/**
 * States of a tunnel opened for one call (or a push test) announced by push.
 */
public enum EStrettoTunnelRegistrationState implements IRegistrationChannelState {

    Unregistered(ERegistrationState.Unregistered),
    Registering(ERegistrationState.Registering),
    Registered(ERegistrationState.Registered),
    RegistrationFailed(ERegistrationState.RegistrationFailed),
    Unregistering(ERegistrationState.Unregistering);

    /**
     * The generic state this constant stands for, set once in the constructor and returned by
     * getState.
     */
    private final ERegistrationState mState;

    EStrettoTunnelRegistrationState(ERegistrationState state) {
        mState = state;
    }

    @Override
    public ERegistrationChannel getChannel() {
        return ERegistrationChannel.StrettoTunnel;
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
