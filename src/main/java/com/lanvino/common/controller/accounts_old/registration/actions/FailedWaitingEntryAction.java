/*
 * Statechart action that, on entry to the FailedWaiting state, forwards the event wrapper's
 * status, reason, signaling code and response text to the statechart. These values are preceded by
 * a status mapped from the wrapper's status and reason.
 */
package com.lanvino.common.controller.accounts_old.registration.actions;

import com.lanvino.common.controller.accounts_old.registration.RegStatechartBase;
import com.lanvino.common.controller.accounts_old.registration.param.EventWrapperParam;
import com.lanvino.common.sdkwrapper.TypeMapping;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.statecharts.IAction;
import com.lanvino.common.util.statecharts.Parameter;
import com.lanvino.common.util.statecharts.StateChartContext;

public class FailedWaitingEntryAction implements IAction
{
	private static final String TAG = FailedWaitingEntryAction.class.getSimpleName();
	private RegStatechartBase	statechart;
	
	public FailedWaitingEntryAction(RegStatechartBase inStatechart)
	{
		super();
		statechart = inStatechart;
	}
	
	@Override
	public void execute(StateChartContext context, Parameter param ) 
	{
		Log.d(TAG, "Entering FailedWaiting state");
	
		EventWrapperParam wrapper = (EventWrapperParam) param;
		// A null parameter skips the status change; a Parameter of any other type fails the cast
		// above with ClassCastException.
		if (wrapper != null)
		{

			// All values pass through untouched; no network check adjusts the reason here.
			statechart.fireStatusChange(
					TypeMapping.mapAccountStatus(
							wrapper.getAccountStatus(), 
							wrapper.getAccountReason()), 
					wrapper.getAccountStatus(), 
					wrapper.getAccountReason(),
					wrapper.getSignalingStatusCode(), 
					wrapper.getSignalingResponseText());
			
		}
	}
}
