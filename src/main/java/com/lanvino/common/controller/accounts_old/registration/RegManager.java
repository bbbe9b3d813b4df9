/*
 * Creates the SDK's SIP and XMPP account objects for accounts, keeps them per account, and turns
 * them on or off together. A state chart registers itself through setStatechart first. Each later
 * newAccountSdk or newXmppAccountSdk call then hooks that chart's handler onto the new SDK
 * account, so its status events reach the chart. enableAccountSdk and disableAccountSdk act on
 * whichever SDK accounts were made for the account.
 */
package com.lanvino.common.controller.accounts_old.registration;

import android.content.Context;
import android.support.annotation.NonNull;

import com.lanvino.common.controller.accounts.core.registration.channels.ChannelUtils;
import com.lanvino.common.controller.accounts_old.Account;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.util.AndroidUtils;
import com.counterpath.sdk.SipAccount;
import com.counterpath.sdk.SipAccountApi;
import com.counterpath.sdk.XmppAccount;
import com.counterpath.sdk.android.SipPhoneAndroid;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Makes, turns on and off the SDK accounts of the legacy accounts; each account's state chart gets
 * the events of its SDK account.
 */
public class RegManager {

	/**
	 * The application context, so this long-lived object holds on to no activity.
	 */
	private final Context mContext;
	private final SipPhoneAndroid mSipPhone;
	private final Settings mSettings;
	/**
	 * Keyed by Account, which as shown keeps Object identity equality, so each map finds entries
	 * only for the same Account instance.
	 */
	private final Map<Account, RegStatechartBase> mStatecharts = new ConcurrentHashMap<>();
	private final Map<Account, SipAccount> mSipAccounts = new ConcurrentHashMap<>();
	private final Map<Account, XmppAccount> mXmppAccounts = new ConcurrentHashMap<>();

	public RegManager(@NonNull Context context, @NonNull SipPhoneAndroid sipPhone, @NonNull Settings settings) {
		mContext = context.getApplicationContext();
		mSipPhone = sipPhone;
		mSettings = settings;
	}

	@NonNull
	public Settings getSettings() {
		return mSettings;
	}

	/**
	 * The state chart that gets the events of the account's SDK accounts.
	 */
	void setStatechart(@NonNull Account account, @NonNull RegStatechartBase statechart) {
		mStatecharts.put(account, statechart);
	}

	public SipAccount newAccountSdk(@NonNull Account account) {
		SipAccount sdkAccount = SipAccountApi.get(mSipPhone).newAccount(ChannelUtils.mapSipAccountSettings(mContext, account.getData(),
				mSettings, AndroidUtils.isWifiConnected(mContext), false, null, account.getData().getStr(EAccountSetting.Password)));
		// No handler is added when no chart was registered for the account yet, and a chart
		// registered later does not reach this SDK account. Calling again replaces the stored SDK
		// account, so enable and disable reach only the newest one.
		RegStatechartBase statechart = mStatecharts.get(account);
		if (statechart != null) {
			sdkAccount.addHandler(statechart.getSipAccountHandler());
		}
		mSipAccounts.put(account, sdkAccount);
		return sdkAccount;
	}

	public XmppAccount newXmppAccountSdk(@NonNull Account account) {
		XmppAccount sdkAccount = XmppAccount.create(mSipPhone,
				ChannelUtils.mapXmppAccountSettings(account.getData(), AndroidUtils.isWifiConnected(mContext)));
		RegStatechartBase statechart = mStatecharts.get(account);
		if (statechart != null) {
			sdkAccount.addHandler(statechart.getXmppAccountHandler());
		}
		mXmppAccounts.put(account, sdkAccount);
		return sdkAccount;
	}

	public void enableAccountSdk(@NonNull Account account) {
		// An account with neither kind made is left alone; one with both kinds gets both enabled.
		if (mSipAccounts.containsKey(account)) {
			mSipAccounts.get(account).enable();
		}
		if (mXmppAccounts.containsKey(account)) {
			mXmppAccounts.get(account).enable();
		}
	}

	public void disableAccountSdk(@NonNull Account account) {
		if (mSipAccounts.containsKey(account)) {
			mSipAccounts.get(account).disable();
		}
		if (mXmppAccounts.containsKey(account)) {
			mXmppAccounts.get(account).disable();
		}
	}
}
