/*
 * Statechart action that only writes a debug line for leaving the TryingToUnregister state.
 */
package com.lanvino.common.controller.accounts_old.registration.actions;

import com.lanvino.common.util.Log;
import com.lanvino.common.util.statecharts.IAction;
import com.lanvino.common.util.statecharts.Parameter;
import com.lanvino.common.util.statecharts.StateChartContext;

public class TryingToUnregisterExitAction implements IAction
{
	private static final String	TAG	= TryingToUnregisterExitAction.class.getSimpleName();

	public TryingToUnregisterExitAction()
	{
		super();
	}
	
	/**
	 * Neither the context nor the parameter is read, and no status change is fired.
	 */
	@Override
	public void execute(StateChartContext context, Parameter parameter) 
	{
		Log.d(TAG, "Exitting TryingToUnregister State");
	}
}
