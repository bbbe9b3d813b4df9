/*
 * Maps each ERegistrationChannel value to its concrete registration channel class and to the set
 * of global settings that channel reads. createInstance passes the shared constructor arguments to
 * each implementation, and the Xmpp, XmppProxy and XmppPush cases also pull dependencies from the
 * BriaGraph.INSTANCE graph and the Settings store when the channel is built. The per-channel
 * getGlobalSettings answers for one value, and the no-argument overload merges the answers for
 * every enum value. An unknown channel is logged as an error and yields null or an empty set;
 * neither method throws for it.
 */
package com.lanvino.common.controller.accounts.core.registration.channels;

import android.content.Context;
import android.support.annotation.NonNull;

import com.lanvino.common.controller.accounts.core.AccountData;
import com.lanvino.common.controller.accounts.core.registration.channels.legacy_push.LegacyPushRegistrationChannelImpl;
import com.lanvino.common.controller.accounts.core.registration.channels.public_push.PublicPushRegistrationChannelImpl;
import com.lanvino.common.controller.accounts.core.registration.channels.remote_sync.RemoteSyncRegistrationChannelImpl;
import com.lanvino.common.controller.accounts.core.registration.channels.sip.SipRegistrationChannelImpl;
import com.lanvino.common.controller.accounts.core.registration.channels.stretto_tunnel.StrettoTunnelRegistrationChannelImpl;
import com.lanvino.common.controller.accounts.core.registration.channels.xmpp.XmppRegistrationChannelImpl;
import com.lanvino.common.controller.accounts.core.registration.channels.xmpp_jsonproxy.XmppProxyRegistrationChannelImpl;
import com.lanvino.common.controller.accounts.core.registration.channels.xmpp_push.XmppPushRegistrationChannelImpl;
import com.lanvino.common.controller.accounts.core.utils.AccountsLog;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.modules.BriaGraph;
import com.counterpath.sdk.android.SipPhoneAndroid;

import java.util.EnumSet;
import java.util.Set;

public class RegistrationChannelFactory {
	private static final String TAG = "RegistrationChannelFactory";

	/**
	 * Returns null in two cases, a null context and a channel value with no case, so callers must
	 * check the result. The XMPP variants read their extra collaborators from BriaGraph.INSTANCE
	 * at call time, not when the factory class loads.
	 */
	public static AbstractRegistrationChannel createInstance(
			ERegistrationChannel channel,
			@NonNull Context appContextRef,
			@NonNull SipPhoneAndroid engine,
			@NonNull AccountData accountData,
			@NonNull IRegistrationChannelObserver channelObserver,
			String accountId
		)
	{
		// Checked before the switch so no constructor receives a null context; the caller only
		// sees the warning and a null result.
		if(appContextRef == null) {
			AccountsLog.w(TAG, "Application context is null" );
			return null;
		}
		// channel must not be null, because switching on a null enum reference throws
		// NullPointerException before any case is tried.
		switch(channel){
		case Sip:
			return new SipRegistrationChannelImpl(appContextRef, engine, accountData, channelObserver,
					accountId);

		case Xmpp:
			return new XmppRegistrationChannelImpl(
			        appContextRef, engine, accountData, channelObserver, accountId,
				    Settings.get(appContextRef),
				    BriaGraph.INSTANCE.getNetworkModule(),
					BriaGraph.INSTANCE.getBrandedStrings());

		case XmppProxy:
			return new XmppProxyRegistrationChannelImpl(
			        appContextRef, engine, accountData, channelObserver, accountId,
					Settings.get(appContextRef),
					BriaGraph.INSTANCE.getNetworkModule(),
					BriaGraph.INSTANCE.getCloudServicesManager(),
					BriaGraph.INSTANCE.getBrandedStrings(),
					BriaGraph.INSTANCE.getXmppRosterEventAggregator(),
					BriaGraph.INSTANCE.getXmppVCardEventAggregator()
				);

		case XmppPush:
			return new XmppPushRegistrationChannelImpl(
			        appContextRef, engine, accountData, channelObserver, accountId,
				   BriaGraph.INSTANCE.getCloudServicesManager());

		case PublicPush:
			return new PublicPushRegistrationChannelImpl(appContextRef, engine, accountData, channelObserver, accountId);

		case RemoteSync:
			return new RemoteSyncRegistrationChannelImpl(appContextRef, engine, accountData, channelObserver, accountId);

		case LegacyPush:
			return new LegacyPushRegistrationChannelImpl(appContextRef, engine, accountData, channelObserver, accountId);

		case StrettoTunnel:
			return new StrettoTunnelRegistrationChannelImpl(appContextRef, engine, accountData, channelObserver, accountId);

		default:
			AccountsLog.e(TAG, "Unknown registration channel: "+channel);
			return null;
		}
	}
	
	/**
	 * Each set an implementation exposes is handed back as is, with no copy made here. Two cases
	 * read it through a Companion accessor and the rest read a static GlobalSettings field.
	 */
	public static Set<ESetting> getGlobalSettings(ERegistrationChannel channel){
		switch(channel){
		case Sip:
			return SipRegistrationChannelImpl.GlobalSettings;

		case Xmpp:
			return XmppRegistrationChannelImpl.GlobalSettings;

		case XmppProxy:
			return XmppProxyRegistrationChannelImpl.Companion.getGlobalSettingsSet();

		case XmppPush:
			return XmppPushRegistrationChannelImpl.Companion.getGlobalSettingsSet();

		case PublicPush:
			return PublicPushRegistrationChannelImpl.GlobalSettings;

		case RemoteSync:
			return RemoteSyncRegistrationChannelImpl.GlobalSettings;

		case LegacyPush:
			return LegacyPushRegistrationChannelImpl.GlobalSettings;

		case StrettoTunnel:
			return StrettoTunnelRegistrationChannelImpl.GlobalSettings;

		default:
			AccountsLog.e(TAG, "Unknown registration channel: "+channel);
			// A fresh empty EnumSet, so the union loop below adds nothing for a value without a
			// case, and each caller gets its own set.
			return EnumSet.noneOf(ESetting.class);
		}
	}
	
	/** Returns the union of the global settings of all registration channels.
	 */
	public static Set<ESetting> getGlobalSettings(){
		// The union is built in a new EnumSet, so addAll never changes the per-channel sets. A
		// setting listed by several channels appears once; for example, LegacyPush contributes
		// GcmRegistrationId, and any other channel listing it adds no second copy.
		Set<ESetting> result = EnumSet.noneOf(ESetting.class);
		// Walks every enum value, so a value added later without a case above still contributes an
		// empty set after an error log.
		for(ERegistrationChannel chan: ERegistrationChannel.values()){
			result.addAll(getGlobalSettings(chan));
		}
		return result;
	}
}
