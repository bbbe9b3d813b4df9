/*
 * Statechart action that logs entry to the Active state at debug level and does nothing else; the
 * context and parameter are never read, so null for either is accepted.
 */
package com.lanvino.common.controller.accounts_old.registration.actions;

import com.lanvino.common.util.Log;
import com.lanvino.common.util.statecharts.IAction;
import com.lanvino.common.util.statecharts.Parameter;
import com.lanvino.common.util.statecharts.StateChartContext;

public class ActiveEntryAction implements IAction
{
	private static final String	TAG	= ActiveEntryAction.class.getSimpleName();

	public ActiveEntryAction()
	{
		super();
	}
	
	@Override
	public void execute(StateChartContext context, Parameter parameter) 
	{
		Log.d(TAG, "Entering Active State");
	}
}
