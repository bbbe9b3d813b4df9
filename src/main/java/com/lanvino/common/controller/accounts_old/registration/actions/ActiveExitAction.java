/*
 * Statechart action that writes one debug line for leaving the Active state.
 */
package com.lanvino.common.controller.accounts_old.registration.actions;

import com.lanvino.common.util.Log;
import com.lanvino.common.util.statecharts.IAction;
import com.lanvino.common.util.statecharts.Parameter;
import com.lanvino.common.util.statecharts.StateChartContext;

public class ActiveExitAction implements IAction
{
	/**
	 * The tag is the simple class name, so renaming the class changes how these log lines are
	 * filtered.
	 */
	private static final String	TAG	= ActiveExitAction.class.getSimpleName();

	public ActiveExitAction()
	{
		super();
	}
	
	@Override
	public void execute(StateChartContext context, Parameter parameter) 
	{
		Log.d(TAG, "Exitting Active State");
	}
}
