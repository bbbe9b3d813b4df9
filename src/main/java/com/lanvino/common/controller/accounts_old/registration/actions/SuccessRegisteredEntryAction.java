/*
 * On entry to the registered state, fires a status change mapped from the event wrapper. Then, for
 * SIP contexts, it sets the SDK conversation DTMF mode from the account's DtmfType setting. The
 * status change is fired before the DTMF work, so it has already gone out if that work throws. A
 * null parameter skips both steps.
 */
package com.lanvino.common.controller.accounts_old.registration.actions;

import com.lanvino.common.controller.accounts_old.registration.RegStatechartBase;
import com.lanvino.common.controller.accounts_old.registration.SipRegContext;
import com.lanvino.common.controller.accounts_old.registration.param.EventWrapperParam;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.branding.EDtmfType;
import com.lanvino.common.sdkwrapper.TypeMapping;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.statecharts.IAction;
import com.lanvino.common.util.statecharts.Parameter;
import com.lanvino.common.util.statecharts.StateChartContext;
import com.counterpath.sdk.SipConversationApi;

public class SuccessRegisteredEntryAction implements IAction
{
	private static final String TAG = SuccessRegisteredEntryAction.class.getSimpleName();
	private RegStatechartBase	statechart;
	
	public SuccessRegisteredEntryAction(RegStatechartBase inStatechart)
	{
		super();
		statechart = inStatechart;
	}
	
	@Override
	public void execute(StateChartContext context, Parameter param) 
	{
		Log.d(TAG, "Entering Registered State");
		
		EventWrapperParam wrapper = (EventWrapperParam) param;
		if (wrapper != null)
		{

			statechart.fireStatusChange(
					TypeMapping.mapAccountStatus(wrapper.getAccountStatus(), wrapper.getAccountReason()), 
					wrapper.getAccountStatus(), 
					wrapper.getAccountReason(), 
					wrapper.getSignalingStatusCode(),
					wrapper.getSignalingResponseText());
			
			if (context instanceof SipRegContext)
			{
				SipRegContext sipContext = (SipRegContext) context;
				
				Log.d(TAG, "status = " + wrapper.getAccountStatus());
				
				// apply the account's DTMF type to the SDK conversations
				SipConversationApi.get(sipContext.getSdkAccount()).resetDtmfMode();
				// getEnum's result is cast to EDtmfType, and the switch then chooses which
				// setDtmfMode calls follow the reset.
				EDtmfType eDtmfType = (EDtmfType) sipContext.getAccount().getEnum(EAccountSetting.DtmfType, EDtmfType.class);
				switch(eDtmfType)
				{
				// RFC and SIP each make two calls that differ only in the first call's second
				// argument, 1 versus 3; both pass 2 in the call whose first argument is 1.
				case RFC:
					SipConversationApi.get(sipContext.getSdkAccount()).setDtmfMode(0, 1);
					SipConversationApi.get(sipContext.getSdkAccount()).setDtmfMode(1, 2);
					break;
				case SIP:
					SipConversationApi.get(sipContext.getSdkAccount()).setDtmfMode(0, 3);
					SipConversationApi.get(sipContext.getSdkAccount()).setDtmfMode(1, 2);
					break;
				case INBAND:
				// Any value other than RFC or SIP lands here and gets the single inband call; only
				// values other than INBAND also log an error.
				default:
					SipConversationApi.get(sipContext.getSdkAccount()).setDtmfMode(0, 2);
					if(eDtmfType != EDtmfType.INBAND)
					{
						Log.e(TAG, "Invalid DTMF type, default to Inband");
					}
					break;
				}

			}
		}
	}
}
