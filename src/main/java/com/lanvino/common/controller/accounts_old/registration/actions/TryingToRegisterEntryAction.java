/*
 * On entry to the TryingToRegister state, makes sure the registration context has an SDK account,
 * enables it through the registration manager, then fires a fixed TryingToRegister status change.
 * SIP and XMPP contexts each get their own kind of SDK account. Other RegContext types skip
 * creation but are still enabled. The parameter is never read.
 */
package com.lanvino.common.controller.accounts_old.registration.actions;

import com.lanvino.common.controller.accounts_old.Account;
import com.lanvino.common.controller.accounts_old.EAccountStatus;
import com.lanvino.common.controller.accounts_old.registration.RegContext;
import com.lanvino.common.controller.accounts_old.registration.RegStatechartBase;
import com.lanvino.common.controller.accounts_old.registration.SipRegContext;
import com.lanvino.common.controller.accounts_old.registration.XmppRegContext;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.statecharts.IAction;
import com.lanvino.common.util.statecharts.Parameter;
import com.lanvino.common.util.statecharts.StateChartContext;

public class TryingToRegisterEntryAction implements IAction
{
	private static final String TAG = TryingToRegisterEntryAction.class.getSimpleName();

	private RegStatechartBase	statechart;
	
	public TryingToRegisterEntryAction(RegStatechartBase inStatechart)
	{
		statechart = inStatechart;
	}
	
	@Override
	public void execute(StateChartContext context, Parameter parameter) 
	{
		Log.d(TAG, "Entering TryingToRegister State");
		
		// Any context that is not a RegContext throws ClassCastException here.
		RegContext regContext = (RegContext) context;
		Account acc = regContext.getAccount();
		
		// create the SDK account on first registration attempt
		if( regContext instanceof SipRegContext )
		{
			final SipRegContext sipRegContext = (SipRegContext) regContext;
			// An account is created only while none is set, so entering this state again reuses
			// the existing one.
			if(sipRegContext.getSdkAccount() == null)
			{
				sipRegContext.setSdkAccount( regContext.getRegManager().newAccountSdk( acc ) );
			}
		}
		else if( regContext instanceof XmppRegContext )
		{
			final XmppRegContext xmppRegContext = (XmppRegContext) regContext;
			if(xmppRegContext.getSdkAccount() == null)
			{
				xmppRegContext.setSdkAccount( regContext.getRegManager().newXmppAccountSdk( acc ) );
			}
		}
		
		regContext.getRegManager().enableAccountSdk( acc );
		
		// The arguments are fixed literals, independent of any event, so every entry reports the
		// same status, code 100 and text.
		statechart.fireStatusChange(EAccountStatus.TryingToRegister, 4, 0, 100, "Trying" );
	}
}
