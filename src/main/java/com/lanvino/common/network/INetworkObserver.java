/*
 * Callback contract for connectivity changes: listeners learn the link type and mobile subtype on
 * connect and get a bare call on disconnect, and the enums also name phone monitoring states.
 */
package com.lanvino.common.network;

import android.support.annotation.NonNull;

public interface INetworkObserver {

	enum ENetworkType
	{
		NONE,
		WIFI,
		MOBILE,
		ETHERNET
	}
	
	enum EMobileType
	{
		eNone,
		e3G,
		e3_5G,
		e3_75G,
		e4G,
		eCdma,
		eEvDo0,
		eEvDoA
	}
	
	enum EPhoneMonitoring {
	  AVAILABLE,
	  LOST,
	  POWEROFF,
	  EMERGENCY
	}
	
	void onNetworkConnected(@NonNull ENetworkType type, @NonNull EMobileType subtype);	
	void onNetworkDisconnected();
	
}
