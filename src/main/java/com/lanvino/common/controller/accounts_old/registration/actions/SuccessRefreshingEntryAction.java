/*
 * Statechart action that only logs entry to the SuccessRefreshing state; it holds no statechart
 * reference, so it fires no status change.
 */
package com.lanvino.common.controller.accounts_old.registration.actions;

import com.lanvino.common.util.Log;
import com.lanvino.common.util.statecharts.IAction;
import com.lanvino.common.util.statecharts.Parameter;
import com.lanvino.common.util.statecharts.StateChartContext;

public class SuccessRefreshingEntryAction implements IAction
{
	private static final String	TAG	= SuccessRefreshingEntryAction.class.getSimpleName();

	public SuccessRefreshingEntryAction()
	{
		super();
	}
	
	/**
	 * Both arguments are ignored, so null is accepted.
	 */
	@Override
	public void execute(StateChartContext context, Parameter parameter) 
	{
		Log.d(TAG, "Entering SuccessRefreshing State");
	}
}
