package com.lanvino.common.util.phone;

import android.support.annotation.NonNull;

import com.lanvino.common.controller.accounts.IAccountsCtrlActions;
import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.accounts.core.filters.AccountsFilter;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.controller.video.IVideoCtrlEvents;

import java.util.List;

/**
 * Decides whether touching a number calls it at once instead of offering the call choices (audio,
 * video, prefix, SMS, account).
 */
public class SingleTouchToCallHelper {

	private final Settings mSettings;
	private final IAccountsCtrlActions mAccounts;
	private final IVideoCtrlEvents mVideo;

	public SingleTouchToCallHelper(@NonNull Settings settings, @NonNull IAccountsCtrlActions accounts, @NonNull IVideoCtrlEvents video) {
		mSettings = settings;
		mAccounts = accounts;
		mVideo = video;
	}

	/**
	 * True when single touch calling is on and there is nothing to choose: no prefix calling, no
	 * SMS-capable account, exactly one registered SIP account, and on it video either off or
	 * always offered (video enabled without AlwaysOfferVideo means asking audio or video).
	 */
	public boolean shouldCallOnSingleTouch() {
		if (!mSettings.getBool(ESetting.SingleTouchtoCall)) {
			return false;
		}
		if (mSettings.getBool(ESetting.FeatureCustomPrefixCalling) && mSettings.getBool(ESetting.CustomPrefixCallingEnabled)) {
			return false;
		}
		boolean smsApi = mSettings.getBool(ESetting.FeatureSMSApi) && !mAccounts.getAccounts(
				account -> account.getType() == EAccountType.SmsApi && account.getBool(EAccountSetting.IsSMS)).isEmpty();
		if (smsApi) {
			return false;
		}
		List<Account> sipAccounts = mAccounts.getAccounts(AccountsFilter.ACTIVE_SIP);
		if (sipAccounts.size() != 1) {
			return false;
		}
		Account account = sipAccounts.get(0);
		if (account.getBool(EAccountSetting.IsSMS) && mSettings.getBool(ESetting.Sms)) {
			return false;
		}
		return !mVideo.isVideoEnabled(account) || account.getBool(EAccountSetting.AlwaysOfferVideo);
	}
}
