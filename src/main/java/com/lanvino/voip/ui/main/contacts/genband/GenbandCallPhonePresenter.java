/*
 * Call screen presenter that adds account rules to the base presenter: transfer can be disabled by
 * an account flag, and the answer button is hidden when FriendUtils.isCCCDEnabledForAccount holds.
 * Both checks use getPrimaryAccount, which falls back to the account of the most important call.
 */
package com.lanvino.voip.ui.main.contacts.genband;

import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.phone.callsapi.CallInfo;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.util.genband.FriendUtils;
import com.lanvino.voip.ui.call.presenters.CallPhoneScreenPresenter;

public class GenbandCallPhonePresenter extends CallPhoneScreenPresenter
{
	@Override
	public boolean isTransferDisabled()
	{
		// Transfer is disabled if the base disables it or if the account sets
		// GenbandAccDisableCallTransfer.
		return super.isTransferDisabled() || getPrimaryAccount().getBool(EAccountSetting.GenbandAccDisableCallTransfer);
	}

	public boolean shouldHideAnswerButton()
	{
        return FriendUtils.isCCCDEnabledForAccount(getPrimaryAccount(), getContext());
    }

    public Account getPrimaryAccount()
    {
        // When there is no primary account, the code uses the account of the most important call.
        // If there is no such call either, the result stays null.
        Account account = mControllers.accounts.getPrimaryAccount();
        if(account == null)
        {
            CallInfo call = getMostImportantCall();
            if(call != null)
                account = mControllers.accounts.getAccount(call.getAccountId());
        }
        return account;
    }
}
