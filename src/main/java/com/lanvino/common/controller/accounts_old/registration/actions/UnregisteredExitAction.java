/*
 * Statechart action that logs leaving the Unregistered state and does nothing more.
 */
package com.lanvino.common.controller.accounts_old.registration.actions;

import com.lanvino.common.util.Log;
import com.lanvino.common.util.statecharts.IAction;
import com.lanvino.common.util.statecharts.Parameter;
import com.lanvino.common.util.statecharts.StateChartContext;

public class UnregisteredExitAction implements IAction
{
	private static final String	TAG	= UnregisteredExitAction.class.getSimpleName();

	public UnregisteredExitAction()
	{
		super();
	}
	
	/**
	 * Ignores both arguments, so null for either is accepted.
	 */
	@Override
	public void execute(StateChartContext context, Parameter parameter) 
	{
		Log.d(TAG, "Exitting Unregistered State");
	}
}
