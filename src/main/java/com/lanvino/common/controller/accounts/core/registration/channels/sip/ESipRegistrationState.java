/*
 * SIP channel states, each fixed to the generic state given at its constant and reported under the
 * Sip channel. Several constants map to one generic state. Callers comparing getState cannot tell
 * Created, Deleted and Unregistered apart, nor Registered from RegisteredOutboundOnly, and need
 * the constant itself for that. getName returns name(), so renaming a constant changes its
 * persisted name.
 */
package com.lanvino.common.controller.accounts.core.registration.channels.sip;

import com.lanvino.common.controller.accounts.core.registration.ERegistrationState;
import com.lanvino.common.controller.accounts.core.registration.channels.ERegistrationChannel;
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelState;

/**
 * SIP channel states. Created and Deleted (the SDK account exists or was removed) count as
 * Unregistered; registered for outgoing calls only counts as Registered.
 */
public enum ESipRegistrationState implements IRegistrationChannelState {

    Unregistered(ERegistrationState.Unregistered),
    Created(ERegistrationState.Unregistered),
    Deleted(ERegistrationState.Unregistered),
    Registering(ERegistrationState.Registering),
    Registered(ERegistrationState.Registered),
    RegisteredOutboundOnly(ERegistrationState.Registered),
    RegistrationFailed(ERegistrationState.RegistrationFailed),
    Unregistering(ERegistrationState.Unregistering);

    /**
     * Set once per constant by the constructor.
     */
    private final ERegistrationState mState;

    ESipRegistrationState(ERegistrationState state) {
        mState = state;
    }

    @Override
    public ERegistrationChannel getChannel() {
        return ERegistrationChannel.Sip;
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
