/*
 * Reports network changes as analytics events. A connection coming up after none is sent as
 * connection-ok, one replacing another as connection-changed, and a loss as connection-lost. A
 * single instance, created by initialize and dropped by destroyInstance, listens to the network
 * module and keeps the last type it saw.
 */
package com.lanvino.common.controller.analytics.generic;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.lanvino.common.analytics.Analytics;
import com.lanvino.common.analytics.Constants;
import com.lanvino.common.controller.Controller;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.network.INetworkObserver;

/**
 * Sends the analytics events that no single screen or controller owns: the network connection
 * coming up (with its type), changing type, and going down. Lives from the Controller's creation to
 * {@link #destroyInstance}.
 */
public final class GenericAnalyticsController implements INetworkObserver {

	private static GenericAnalyticsController sInstance;

	/**
	 * Null before the first connect and NONE after a loss; both make the next connect report
	 * CONNECTION_OK. For example, WIFI then MOBILE gives OK then CHANGED.
	 */
	private INetworkObserver.ENetworkType mLastType;

	private GenericAnalyticsController() {
		BriaGraph.INSTANCE.getNetworkModule().attachWeakObserver(this);
	}

	public static synchronized void initialize(Context context, Controller controller) {
		if (sInstance == null) {
			sInstance = new GenericAnalyticsController();
		}
	}

	public static synchronized void destroyInstance() {
		if (sInstance != null) {
			BriaGraph.INSTANCE.getNetworkModule().detachObserver(sInstance);
			sInstance = null;
		}
	}

	@Override
	public void onNetworkConnected(@NonNull ENetworkType type, @NonNull EMobileType subtype) {
		Bundle params = new Bundle();
		// Only mobile connections append the subtype after a space.
		params.putString(Constants.Params.STATE, type + (type == ENetworkType.MOBILE ? " " + subtype : ""));
		Analytics.send(mLastType == null || mLastType == ENetworkType.NONE
				? Constants.Events.CONNECTION_OK : Constants.Events.CONNECTION_CHANGED, params);
		mLastType = type;
	}

	@Override
	public void onNetworkDisconnected() {
		Analytics.send(Constants.Events.CONNECTION_LOST);
		mLastType = ENetworkType.NONE;
	}
}
