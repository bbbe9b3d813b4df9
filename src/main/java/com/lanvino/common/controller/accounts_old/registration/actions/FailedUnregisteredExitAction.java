package com.lanvino.common.controller.accounts_old.registration.actions;

import com.lanvino.common.util.Log;
import com.lanvino.common.util.statecharts.IAction;
import com.lanvino.common.util.statecharts.Parameter;
import com.lanvino.common.util.statecharts.StateChartContext;

/**
 * Exit action for FailedUnregistered; it only logs and reads neither argument, so null is accepted
 * for both.
 */
public class FailedUnregisteredExitAction implements IAction
{
	private static final String	TAG	= FailedUnregisteredExitAction.class.getSimpleName();

	public FailedUnregisteredExitAction()
	{
		super();
	}
	
	@Override
	public void execute(StateChartContext context, Parameter parameter) 
	{
		Log.d(TAG, "Exitting FailedUnregistered State");
	}
}
