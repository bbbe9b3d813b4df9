/*
 * On entry to the TryingToUnregister state, logs and asks the registration manager to disable the
 * context's account in the SDK; no status change is fired here.
 */
package com.lanvino.common.controller.accounts_old.registration.actions;

import com.lanvino.common.controller.accounts_old.Account;
import com.lanvino.common.controller.accounts_old.registration.RegContext;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.statecharts.IAction;
import com.lanvino.common.util.statecharts.Parameter;
import com.lanvino.common.util.statecharts.StateChartContext;

public class TryingToUnregisterEntryAction implements IAction
{
	private static final String	TAG	= TryingToUnregisterEntryAction.class.getSimpleName();

	public TryingToUnregisterEntryAction()
	{
		super();
	}
	
	@Override
	public void execute(StateChartContext context, Parameter parameter) 
	{
		Log.d( TAG, "Entering TryingToUnregister State" );

		// A context that is not a RegContext throws ClassCastException; the parameter is never
		// read.
		RegContext regContext = (RegContext) context;
		Account acc = regContext.getAccount();
		regContext.getRegManager().disableAccountSdk( acc );
	}
}
