/*
 * Statechart action that logs entry to the FailedRetryRefresh state. When it is given an event
 * wrapper, it asks the statechart passed to its constructor to fire a status change.
 */
package com.lanvino.common.controller.accounts_old.registration.actions;

import com.lanvino.common.controller.accounts_old.EAccountStatus;
import com.lanvino.common.controller.accounts_old.registration.RegStatechartBase;
import com.lanvino.common.controller.accounts_old.registration.param.EventWrapperParam;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.statecharts.IAction;
import com.lanvino.common.util.statecharts.Parameter;
import com.lanvino.common.util.statecharts.StateChartContext;

public class FailedRetryRefreshEntryAction implements IAction
{
	private static final String TAG = FailedRetryRefreshEntryAction.class.getSimpleName();
	private RegStatechartBase	statechart;
	
	public FailedRetryRefreshEntryAction(RegStatechartBase inStatechart)
	{
		super();
		statechart = inStatechart;
	}
	
	@Override
	public void execute(StateChartContext context, Parameter param) 
	{
		Log.d(TAG, "Entering FailedRetryRefresh State");
		
		// A Parameter of any other type throws ClassCastException here; null passes the cast and
		// skips the status change.
		EventWrapperParam wrapper = (EventWrapperParam) param;
		if (wrapper != null)
		{

			// The first argument is fixed at TryingToRegister rather than mapped from the wrapper,
			// while the raw status, reason, code and text pass through unchanged.
			statechart.fireStatusChange(
					EAccountStatus.TryingToRegister, 
					wrapper.getAccountStatus(),
					wrapper.getAccountReason(), 
					wrapper.getSignalingStatusCode(),
					wrapper.getSignalingResponseText());
			
		}
	}
}
