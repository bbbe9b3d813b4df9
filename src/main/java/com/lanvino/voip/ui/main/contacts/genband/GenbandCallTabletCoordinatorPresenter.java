/*
 * Tablet call coordinator presenter that adds account rules to the base. The answer button of the
 * incoming popup follows FriendUtils.isCCCDEnabledForAccount. GENBAND_REQUEST_DIALOG is forwarded
 * as FIRE_TO_CALL_MODE_SCREEN, and transfer can be disabled by an account flag.
 */
package com.lanvino.voip.ui.main.contacts.genband;

import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.annotation.Nullable;
import android.view.View;

import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.coordinatedevents.CoordinatedEventType;
import com.lanvino.common.controller.phone.callsapi.CallInfo;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum;
import com.lanvino.common.util.genband.FriendUtils;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.call.helpers.ViewProperties;
import com.lanvino.voip.ui.call.presenters.CallTabletCoordinatorPresenter;

public class GenbandCallTabletCoordinatorPresenter extends CallTabletCoordinatorPresenter
{

    @Override
    protected void updateViewProperties(@IdRes int id)
    {
        // The base sets the properties first, and this code adjusts only the incoming popup's
        // answer button.
        super.updateViewProperties(id);
        final ViewProperties viewProps = getViewProperties(id);
        final CallInfo incomingCall = getIncomingCall();
        // For example, with no incoming call the button is disabled and keeps the base visibility.
        // With an incoming call and the check true, it is invisible and disabled. With an incoming
        // call and the check false, it is enabled.
        if(id == R.id.call_screen_incoming_popup_answer)
        {
            final Account primaryAccount = mControllers.accounts.getPrimaryAccount();
            if (incomingCall != null && FriendUtils.isCCCDEnabledForAccount(primaryAccount, getContext()))
            {
                viewProps.setVisibility(View.INVISIBLE);
            }
            viewProps.setEnabled(incomingCall != null && ! FriendUtils.isCCCDEnabledForAccount(primaryAccount, getContext()));
        }
    }

    @Override
	public void onCoordinatedEvent(CoordinatedEventType type, @Nullable Bundle data)
	{
		// The base handles the event first. The bundle is then forwarded unchanged and may be
		// null.
		super.onCoordinatedEvent(type, data);
        switch (type)
		{
			case GENBAND_REQUEST_DIALOG:
				firePresenterEvent(Events.FIRE_TO_CALL_MODE_SCREEN, data);
				break;
		}
	}

    public enum Events implements IPresenterEventTypeEnum{
        FIRE_TO_CALL_MODE_SCREEN
    }

    @Override
    public boolean isTransferDisabled()
    {
        // Transfer is disabled if the base disables it or if the primary account sets
        // GenbandAccDisableCallTransfer.
        return super.isTransferDisabled() || getPrimaryAccount().getBool(EAccountSetting.GenbandAccDisableCallTransfer);
    }

    public Account getPrimaryAccount()
    {
        // Unlike the phone presenter, there is no fallback to the account of a call here.
        return mControllers.accounts.getPrimaryAccount();
    }
}
