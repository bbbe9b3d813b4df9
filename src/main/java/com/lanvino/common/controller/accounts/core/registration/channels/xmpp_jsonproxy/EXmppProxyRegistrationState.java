/*
 * Lists the states of the XMPP proxy channel and maps each to a generic ERegistrationState.
 * Several channel states share one generic state: the two kinds of failure both read as
 * RegistrationFailed and the six waiting steps all read as Registering. Code that reads only
 * getState() sees one Registering phase, while getName() still tells which step the registration
 * is waiting on.
 */
package com.lanvino.common.controller.accounts.core.registration.channels.xmpp_jsonproxy;

import com.lanvino.common.controller.accounts.core.registration.ERegistrationState;
import com.lanvino.common.controller.accounts.core.registration.channels.ERegistrationChannel;
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelState;

/**
 * States of an XMPP account kept in the cloud through the cloud connector: each waiting step of
 * the registration is its own state.
 */
public enum EXmppProxyRegistrationState implements IRegistrationChannelState {

    Unregistered(ERegistrationState.Unregistered),
    Registered(ERegistrationState.Registered),
    RegistrationFailedCloudConnectionError(ERegistrationState.RegistrationFailed),
    RegistrationFailedCloudAccountRegistrationFailed(ERegistrationState.RegistrationFailed),
    RegisteringWaitingOnCloudConnector(ERegistrationState.Registering),
    RegisteringWaitingOnCloudAccountExistence(ERegistrationState.Registering),
    RegisteringWaitingOnCloudRosterExistence(ERegistrationState.Registering),
    RegisteringWaitingOnCloudVCardExistence(ERegistrationState.Registering),
    RegisteringWaitingForCloudAccountState(ERegistrationState.Registering),
    RegisteringWaitingForCloudAccountRegisteredStatus(ERegistrationState.Registering),
    /**
     * Unregistering has a single waiting step.
     */
    UnregisteringWaitingForAccountStatus(ERegistrationState.Unregistering);

    /**
     * The generic state for this constant; getChannel returns XmppProxy for every constant.
     */
    private final ERegistrationState mState;

    EXmppProxyRegistrationState(ERegistrationState state) {
        mState = state;
    }

    @Override
    public ERegistrationChannel getChannel() {
        return ERegistrationChannel.XmppProxy;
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
