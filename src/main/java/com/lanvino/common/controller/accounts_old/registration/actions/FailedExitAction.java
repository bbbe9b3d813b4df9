/*
 * Statechart action that logs leaving the Failed state at debug level.
 */
package com.lanvino.common.controller.accounts_old.registration.actions;

import com.lanvino.common.util.Log;
import com.lanvino.common.util.statecharts.IAction;
import com.lanvino.common.util.statecharts.Parameter;
import com.lanvino.common.util.statecharts.StateChartContext;

public class FailedExitAction implements IAction
{
	private static final String	TAG	= FailedExitAction.class.getSimpleName();

	public FailedExitAction()
	{
		super();
	}
	
	/**
	 * Neither argument is read, so passing null for the context or the parameter causes no error
	 * here.
	 */
	@Override
	public void execute(StateChartContext context, Parameter parameter) 
	{
		Log.d(TAG, "Exitting Failed State");
	}
}
