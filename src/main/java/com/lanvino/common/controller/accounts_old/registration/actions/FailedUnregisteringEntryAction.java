/*
 * On entry to the FailedUnregistering state, builds and fires a status change from the event
 * wrapper. It substitutes its own reason code when there is no network, or when mobile data may
 * not be used for calls. The statechart and network module are fixed at construction, while the
 * weakly held Android context is dereferenced on each call. Without a wrapper, only the log line
 * runs.
 */
package com.lanvino.common.controller.accounts_old.registration.actions;

import android.content.Context;
import android.support.annotation.NonNull;

import com.lanvino.common.controller.accounts_old.registration.RegStatechartBase;
import com.lanvino.common.controller.accounts_old.registration.SipRegContext;
import com.lanvino.common.controller.accounts_old.registration.param.EventWrapperParam;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.network.INetworkObserver.ENetworkType;
import com.lanvino.common.network.NetworkModule;
import com.lanvino.common.sdkwrapper.TypeMapping;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.statecharts.IAction;
import com.lanvino.common.util.statecharts.Parameter;
import com.lanvino.common.util.statecharts.StateChartContext;

import java.lang.ref.WeakReference;

public class FailedUnregisteringEntryAction implements IAction
{
	private static final String	TAG	= FailedUnregisteringEntryAction.class.getSimpleName();
	
	private final NetworkModule mNetworkModule;
	/**
	 * Kept weak so the action never extends the Context's lifetime; a collected Context yields
	 * null, which is handed to getAllow3gCallAcc as is.
	 */
	private WeakReference<Context> mAndroidContextRef;
	private RegStatechartBase statechart;

	public FailedUnregisteringEntryAction(@NonNull Context context, RegStatechartBase inStatechart)
	{
		super();
		mAndroidContextRef = new WeakReference<Context>( context );

		statechart = inStatechart;
		mNetworkModule = BriaGraph.INSTANCE.getNetworkModule();
	}
	
	@Override
	public void execute(StateChartContext context, Parameter param)
	{
		Log.d(TAG, "Entering FailedUnregistering State");

		EventWrapperParam wrapper = (EventWrapperParam) param;
		if (wrapper != null)
		{
			int accountReason = wrapper.getAccountReason();
			// Only a SipRegContext supplies the settings and account the override needs; any other
			// context sends the wrapper's reason through untouched.
			if (context instanceof SipRegContext)
			{
				SipRegContext sipRegContext = (SipRegContext) context;

				ENetworkType connectionType = mNetworkModule.getConnectionType();
				boolean allow3g = sipRegContext.getRegManager().getSettings().getBool(ESetting.Allow3gCall);
				boolean acctAllow3g = sipRegContext.getAccount().getAllow3gCallAcc(mAndroidContextRef.get());
				if (connectionType == ENetworkType.NONE ||
						(connectionType == ENetworkType.MOBILE && (!allow3g || !acctAllow3g)))
				{
					// reason 1: no network, reason 2: mobile data not allowed for calls
					accountReason = connectionType == ENetworkType.NONE ? 1 : 2;
				}
			}

			// Example: when the connection is NONE the third argument becomes 1, yet the first is
			// still mapped from the wrapper's original status and reason.
			statechart.fireStatusChange(
					TypeMapping.mapAccountStatus(
							wrapper.getAccountStatus(), 
							wrapper.getAccountReason()), 
					wrapper.getAccountStatus(), 
					accountReason,
					wrapper.getSignalingStatusCode(), 
					wrapper.getSignalingResponseText());
			
		}

	}
}
