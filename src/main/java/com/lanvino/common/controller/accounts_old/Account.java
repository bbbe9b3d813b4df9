package com.lanvino.common.controller.accounts_old;

import android.content.Context;
import android.support.annotation.NonNull;

import com.lanvino.common.controller.accounts.core.AccountData;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.core.Settings;

/**
 * A legacy account: the settings of an account and the last status its SDK account reported.
 */
public class Account {

	private final AccountData mData;
	private int mLastSdkAccountStatus;

	public Account(@NonNull AccountData data) {
		mData = data;
	}

	@NonNull
	public AccountData getData() {
		return mData;
	}

	/**
	 * Whether the account may use cellular data for calls (the global switch is separate); under
	 * the Genband feature Disable3gCallAcc is read the other way round.
	 */
	public boolean getAllow3gCallAcc(Context context) {
		return mData.isMobileDataAllowed(Settings.get(context));
	}

	public Object getEnum(EAccountSetting setting, Class<? extends Enum<?>> enumClass) {
		return mData.getEnum(setting, enumClass);
	}

	public void setLastSdkAccountStatus(int status) {
		mLastSdkAccountStatus = status;
	}
}
