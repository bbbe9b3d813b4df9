/*
 * Connects the voice mail screen to the accounts, settings and phone controllers. It attaches
 * itself as an observer of the accounts observable in onCreate and detaches in onDestroy. While
 * attached, every accounts change becomes a VM_STATUS_UPDATED presenter event. The query methods
 * pass straight through to controllers, so the screen re-reads fresh account data each time it
 * rebuilds. The registration channel and state callbacks have empty bodies, so only
 * onAccountsChanged produces events.
 */
package com.lanvino.voip.ui.call;

import android.support.annotation.MainThread;
import android.support.annotation.NonNull;

import com.lanvino.common.controller.accounts.IAccountsCtrlObserver;
import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.accounts.core.AccountsChangeInfo;
import com.lanvino.common.controller.accounts.core.filters.AccountsFilter;
import com.lanvino.common.controller.accounts.core.registration.AbstractRegistrationManager;
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState;
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelState;
import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.controller.settings.gui.EGuiElement;
import com.lanvino.common.uiframework.presenters.AbstractPresenter;
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum;

import java.util.List;

public class VoiceMailPresenter extends AbstractPresenter implements IAccountsCtrlObserver {

	/**
	 * Key handed to EGuiElement.getValue to find the GUI element whose visibility setting controls
	 * the messages area.
	 */
	public static final String MESSAGES_VISIBILITY_GUI_KEY = "VoiceMailMessages_GuiKey";


	@MainThread
	@Override
	public void onCreate() {
		super.onCreate();
		// Pairs with the detach in onDestroy; accounts callbacks reach this presenter only between
		// the two calls.
		mObservables.accounts.attachWeakObserver(this);
	}

	@MainThread
	@Override
	public void onDestroy() {
		super.onDestroy();
		mObservables.accounts.detachObserver(this);
	}

	public boolean areMessagesHidden() {
		// True only when the looked-up visibility is exactly Hidden; any other value, including a
		// null lookup result, counts as shown.
		return EGuiVisibility.Hidden == mControllers.settings.getGuiVisibilities().get(EGuiElement.getValue(MESSAGES_VISIBILITY_GUI_KEY));
	}

	public List<Account> getAccountList() {
		// Only accounts passing the ENABLED_SIP filter are returned, and the screen builds one row
		// per entry.
		return mControllers.accounts.getAccounts(AccountsFilter.ENABLED_SIP);
	}

	public Account getAccount(String nickname) {
		return mControllers.accounts.getAccountByNickname(nickname);
	}

	public String callVoiceMail(String nickname) {
		// Returns the controller's error text; the screen treats null as success and shows any
		// other value in a long toast.
		return mControllers.phone.callVoiceMail(nickname);
	}

	@Override
	public void onAccountsChanged(AccountsChangeInfo accChangeInfo) {
		// The change details are ignored; every kind of accounts change fires the same event and
		// triggers a full rebuild.
		firePresenterEvent(VoiceMailPresenterEvents.VM_STATUS_UPDATED);
	}

	@Override
	public void onChannelStateChanged(@NonNull Account account, @NonNull AbstractRegistrationManager.RegistrationChannelId channel, @NonNull IRegistrationChannelState newState) {
	}

	@Override
	public void onStateChanged(@NonNull Account account, @NonNull ERegistrationState state) {
	}

	/**
	 * Event type the screen compares against in onPresenterEvent before calling populate.
	 */
	enum VoiceMailPresenterEvents implements IPresenterEventTypeEnum {
		VM_STATUS_UPDATED
	}
}
