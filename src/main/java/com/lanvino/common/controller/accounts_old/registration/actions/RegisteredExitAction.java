/*
 * Statechart action that logs leaving the Registered state at debug level.
 */
package com.lanvino.common.controller.accounts_old.registration.actions;

import com.lanvino.common.util.Log;
import com.lanvino.common.util.statecharts.IAction;
import com.lanvino.common.util.statecharts.Parameter;
import com.lanvino.common.util.statecharts.StateChartContext;

public class RegisteredExitAction implements IAction
{
	private static final String	TAG	= RegisteredExitAction.class.getSimpleName();

	public RegisteredExitAction()
	{
		super();
	}
	
	/**
	 * Does not touch the last SDK account status stored on entry; both arguments are ignored.
	 */
	@Override
	public void execute(StateChartContext context, Parameter parameter) 
	{
		Log.d(TAG, "Exitting Registered State");
	}
}
