/*
 * Lists the states of the XMPP push channel, each mapped to a generic ERegistrationState. The two
 * waiting steps of registration both read as Registering, and the name from getName() keeps which
 * one applies.
 */
package com.lanvino.common.controller.accounts.core.registration.channels.xmpp_push;

import com.lanvino.common.controller.accounts.core.registration.ERegistrationState;
import com.lanvino.common.controller.accounts.core.registration.channels.ERegistrationChannel;
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelState;

/**
 * States of the cloud push device of an XMPP account.
 */
public enum EXmppPushRegistrationState implements IRegistrationChannelState {

    Unregistered(ERegistrationState.Unregistered),
    Registered(ERegistrationState.Registered),
    RegistrationFailed(ERegistrationState.RegistrationFailed),
    RegisteringWaitingOnCloudConnector(ERegistrationState.Registering),
    RegisteringWaitingOnEndpointId(ERegistrationState.Registering),
    UnregisteringWaitingOnCloudConnector(ERegistrationState.Unregistering);

    /**
     * Generic state for this constant, set once in the constructor and returned by getState.
     */
    private final ERegistrationState mState;

    EXmppPushRegistrationState(ERegistrationState state) {
        mState = state;
    }

    @Override
    public ERegistrationChannel getChannel() {
        // Every constant reports the XmppPush channel.
        return ERegistrationChannel.XmppPush;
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
