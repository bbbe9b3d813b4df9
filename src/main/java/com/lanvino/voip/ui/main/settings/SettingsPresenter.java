package com.lanvino.voip.ui.main.settings;

import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.branding.AccountTemplate;
import com.lanvino.common.controller.settings.branding.EAccTemplateType;
import com.lanvino.common.controller.settings.core.types.AbstractSettingValue;
import com.lanvino.voip.ui.main.settings.accountselect.AccountSelectPresenter;

import java.util.Map;

/**
 * The settings tab's list of accounts (as the account chooser lists them), and the push test of a
 * chosen SIP account with push.
 */
public class SettingsPresenter extends AccountSelectPresenter {

	/**
	 * A temporary copy of the chosen account, same identifier and push account, for the push test
	 * to register and delete when done (the account itself is then restarted).
	 *
	 * @return the copy's id, or -1 when the chosen account is no SIP account with push
	 */
	public int createPushTestCopy() {
		Account account = mControllers.accounts.getAccount(getSelectedAccountId());
		if (account == null || !account.isStrettoTunnelAccountEnabled()) {
			return -1;
		}
		AccountTemplate template = new AccountTemplate(account.getNickname(), account.getType(), EAccTemplateType.Generic);
		for (Map.Entry<EAccountSetting, AbstractSettingValue> setting : account.getData().getAccountSettings().entrySet()) {
			template.set(setting.getKey(), setting.getValue());
		}
		return mControllers.accounts.createTemporaryAccount(template).account.getId();
	}
}
