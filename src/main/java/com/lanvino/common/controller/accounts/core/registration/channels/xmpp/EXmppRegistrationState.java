/*
 * Lists the XMPP channel's own states, each tied to the general registration state that getState
 * reports for it.
 */
package com.lanvino.common.controller.accounts.core.registration.channels.xmpp;

import com.lanvino.common.controller.accounts.core.registration.ERegistrationState;
import com.lanvino.common.controller.accounts.core.registration.channels.ERegistrationChannel;
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelState;

public enum EXmppRegistrationState implements IRegistrationChannelState {
	
	Unregistered(ERegistrationState.Unregistered),
	Registering(ERegistrationState.Registering),
	RegistrationFailed(ERegistrationState.RegistrationFailed),
	Registered(ERegistrationState.Registered),
	/**
	 * Reports the same general state as Registered, and only getName tells the two apart.
	 */
	RegisteredOutboundOnly(ERegistrationState.Registered),
	Unregistering(ERegistrationState.Unregistering),
	/**
	 * Created and Deleted both count as Unregistered, so the general state can't tell an account
	 * just created or deleted from one that logged out.
	 */
	Created(ERegistrationState.Unregistered),
	Deleted(ERegistrationState.Unregistered)
	;
	
	private ERegistrationState mState;
	
	private EXmppRegistrationState
		( ERegistrationState state )
	{
		mState = state;
	}

	@Override
	public ERegistrationChannel getChannel() {
		return ERegistrationChannel.Xmpp;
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
