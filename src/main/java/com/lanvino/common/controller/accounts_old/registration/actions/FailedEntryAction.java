/*
 * Statechart action that only logs entry to the Failed state; it keeps no state, has no effect
 * beyond the log, and accepts a null context or parameter.
 */
package com.lanvino.common.controller.accounts_old.registration.actions;

import com.lanvino.common.util.Log;
import com.lanvino.common.util.statecharts.IAction;
import com.lanvino.common.util.statecharts.Parameter;
import com.lanvino.common.util.statecharts.StateChartContext;

public class FailedEntryAction implements IAction
{
	private static final String TAG = FailedEntryAction.class.getSimpleName();

	public FailedEntryAction()
	{
		super();
	}
	
	@Override
	public void execute(StateChartContext context, Parameter parameter) 
	{
		Log.d(TAG, "Entering Failed State");
	}
}
