/*
 * Lists the registration channel kinds and pairs each one with the enum class of its states and
 * the state it starts in. AbstractRegistrationChannel.getChannel returns one of these, and
 * getPersistedState keys the account's stored states by it. Most channels start Unregistered;
 * RemoteSync starts Disconnected and PublicPush starts Deleted.
 */
package com.lanvino.common.controller.accounts.core.registration.channels;

import android.support.annotation.NonNull;

import com.lanvino.common.controller.accounts.core.registration.channels.legacy_push.ELegacyPushRegistrationState;
import com.lanvino.common.controller.accounts.core.registration.channels.public_push.EPublicPushRegistrationState;
import com.lanvino.common.controller.accounts.core.registration.channels.remote_sync.ERemoteSyncRegistrationState;
import com.lanvino.common.controller.accounts.core.registration.channels.sip.ESipRegistrationState;
import com.lanvino.common.controller.accounts.core.registration.channels.stretto_tunnel.EStrettoTunnelRegistrationState;
import com.lanvino.common.controller.accounts.core.registration.channels.xmpp.EXmppRegistrationState;
import com.lanvino.common.controller.accounts.core.registration.channels.xmpp_jsonproxy.EXmppProxyRegistrationState;
import com.lanvino.common.controller.accounts.core.registration.channels.xmpp_push.EXmppPushRegistrationState;

public enum ERegistrationChannel {

	Sip(ESipRegistrationState.class, ESipRegistrationState.Unregistered),
	Xmpp(EXmppRegistrationState.class, EXmppRegistrationState.Unregistered),
	RemoteSync(ERemoteSyncRegistrationState.class, ERemoteSyncRegistrationState.Disconnected),
	PublicPush(EPublicPushRegistrationState.class, EPublicPushRegistrationState.Deleted),
	LegacyPush(ELegacyPushRegistrationState.class, ELegacyPushRegistrationState.Unregistered),
	StrettoTunnel(EStrettoTunnelRegistrationState.class, EStrettoTunnelRegistrationState.Unregistered),
	XmppProxy(EXmppProxyRegistrationState.class, EXmppProxyRegistrationState.Unregistered),
	XmppPush(EXmppPushRegistrationState.class, EXmppPushRegistrationState.Unregistered);

	private IRegistrationChannelState mDefaultState;
	/**
	 * Returned by getStateClass; in every entry, the default state is a constant of this same
	 * class.
	 */
	private Class<? extends Enum<?>> mStateClass;

	/**
	 * Both values are set once per constant and never reassigned.
	 */
	ERegistrationChannel(@NonNull Class<? extends Enum<?>> stateClass, @NonNull IRegistrationChannelState defaultState) {
		mStateClass = stateClass;
		mDefaultState = defaultState;
	}

	public Class<? extends Enum<?>> getStateClass() {
		return mStateClass;
	}

	@NonNull
	public IRegistrationChannelState getDefaultState() {
		return mDefaultState;
	}
}
