/*
 * On entry to the Registered state, logs and stores the event wrapper's account status on the SIP
 * account as its last SDK status; no status change is fired.
 */
package com.lanvino.common.controller.accounts_old.registration.actions;

import com.lanvino.common.controller.accounts_old.registration.SipRegContext;
import com.lanvino.common.controller.accounts_old.registration.param.EventWrapperParam;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.statecharts.IAction;
import com.lanvino.common.util.statecharts.Parameter;
import com.lanvino.common.util.statecharts.StateChartContext;

public class RegisteredEntryAction implements IAction
{
	private static final String	TAG	= RegisteredEntryAction.class.getSimpleName();

	public RegisteredEntryAction()
	{
		super();
	}
	
	@Override
	public void execute(StateChartContext context, Parameter param) 
	{
		Log.d(TAG, "Entering Registered State");

		EventWrapperParam wrapper = (EventWrapperParam) param;
		if (wrapper != null)
		{
			// Other context types and a null parameter leave the account untouched; a Parameter
			// that is not a wrapper throws ClassCastException at the cast above.
			if (context instanceof SipRegContext)
			{
				((SipRegContext) context).getAccount().setLastSdkAccountStatus(wrapper.getAccountStatus());
			}
		}
	}
}
