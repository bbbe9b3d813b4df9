/*
 * Keeps a filtered snapshot of accounts as list items and tracks which account is chosen. The
 * screen calls setAccountListConfig with a filter, a preselected id and a badge flag. Each config
 * change, each subscribe and each accounts-controller callback rebuilds the whole list and fires
 * ACCOUNT_LIST_CHANGED, and selectAccount fires ACCOUNT_CHOSEN. One lock object is shared by the
 * rebuild and by the data provider that the adapter reads through. Observers are attached in
 * onSubscribe and detached in onUnsubscribe, so live updates arrive only while a screen is
 * subscribed.
 */
package com.lanvino.voip.ui.main.settings.accountselect;

import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.lanvino.common.controller.accounts.IAccountsCtrlObserver;
import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.accounts.core.AccountsChangeInfo;
import com.lanvino.common.controller.accounts.core.filters.AccountsFilter;
import com.lanvino.common.controller.accounts.core.filters.IAccountsFilter;
import com.lanvino.common.controller.accounts.core.registration.AbstractRegistrationManager;
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState;
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelState;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.customelements.internal.views.tabs.BadgeInfo;
import com.lanvino.common.uiframework.presenters.AbstractPresenter;
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum;
import com.lanvino.common.uireusable.dataprovider.ISimpleDataProvider;
import com.lanvino.voip.R;

import java.util.ArrayList;
import java.util.List;

public class AccountSelectPresenter extends AbstractPresenter {

	public static enum Events implements IPresenterEventTypeEnum {
		ACCOUNT_LIST_CHANGED,
		ACCOUNT_CHOSEN
	}

	@Nullable
	private IAccountsFilter mAccountsFilter;
	@Nullable
	private Account mSelectedAccount;

	@NonNull
	private List<AccountSelectListItem> mAccountItemList = new ArrayList<>();
	private final Object mAccountItemListSyncObj = new Object();

	private boolean mShowBadgeInfo = false;

	/**
	 * The selection is stored as the Account looked up from the id, and getSelectedAccountId reads
	 * the id back from it.
	 */
	public void setAccountListConfig(@NonNull final IAccountsFilter accountsFilter, final int selectedAccountId,
									 final boolean showBadgeInfo) {
		mAccountsFilter = accountsFilter;
		mSelectedAccount = mControllers.accounts.getAccount(selectedAccountId);
		mShowBadgeInfo = showBadgeInfo;

		refreshAccountItemList();
	}

	/**
	 * Returns -1 when no account is held.
	 */
	public int getSelectedAccountId() {
		return mSelectedAccount != null ? mSelectedAccount.getId() : -1;
	}

	/**
	 * The position indexes the current snapshot, and the account is looked up again by the item's
	 * id. This means the selection follows the account rather than the row.
	 */
	public void selectAccount(final int position) {
		final AccountSelectListItem item = mAccountListDataProvider.getItemAt(position);
		mSelectedAccount = mControllers.accounts.getAccount(item.id);
		firePresenterEvent(Events.ACCOUNT_CHOSEN);
	}

	@NonNull
	public ISimpleDataProvider<AccountSelectListItem> getAccountListDataProvider() {
		return mAccountListDataProvider;
	}

	@Override
	@MainThread
	protected void onSubscribe() {
		super.onSubscribe();

		// Observers are detached while unsubscribed, so the rebuild here picks up any account
		// changes made in that gap.
		refreshAccountItemList();

		mControllers.accounts.attachStateObserver(mAccountsObserver);
		mControllers.accounts.attachChangeObserver(mAccountsObserver);
	}

	@Override
	@MainThread
	protected void onUnsubscribe() {
		super.onUnsubscribe();

		// Detaches in the reverse order of attachment.
		mControllers.accounts.detachChangeObserver(mAccountsObserver);
		mControllers.accounts.detachStateObserver(mAccountsObserver);
	}

	private void refreshAccountItemList() {
		// Clearing and refilling under the lock keeps provider reads from seeing a half-built
		// list.
		synchronized (mAccountItemListSyncObj) {
			mAccountItemList.clear();

			AccountSelectListItem item;
			// Read once so every item compares against the same id. For example, with id 7 only
			// the item whose id is 7 is marked selected, and with -1 no item is marked.
			final int selectedAccountId = getSelectedAccountId();

			for (final Account account : mControllers.accounts.getAccounts(getFilter())) {
				item = new AccountSelectListItem(
					account.getId(),
					selectedAccountId == account.getId(),
					account.getType(),
					account.getState(),
					account.getNickname(),
					account.getStr(EAccountSetting.UserName) + "@" + account.getStr(EAccountSetting.Domain),
					createBadgeInfo(account));

				mAccountItemList.add(item);
			}
		}

		// Fired after the lock is released, so listeners that read the provider do not contend
		// with the rebuild.
		firePresenterEvent(Events.ACCOUNT_LIST_CHANGED);
	}

	/**
	 * Falls back to ALL when no filter has been set.
	 */
	private IAccountsFilter getFilter() {
		return mAccountsFilter != null ? mAccountsFilter : AccountsFilter.ALL;
	}

	@NonNull
	private IAccountsCtrlObserver mAccountsObserver = new IAccountsCtrlObserver() {
		@Override
		public void onStateChanged(@NonNull final Account account,
								   @NonNull final ERegistrationState state) {
			refreshAccountItemList();
		}

		@Override
		public void onChannelStateChanged(@NonNull final Account account,
										  @NonNull final AbstractRegistrationManager.RegistrationChannelId channelType,
										  @NonNull final IRegistrationChannelState prevState) {
			refreshAccountItemList();
		}

		@Override
		public void onAccountsChanged(final AccountsChangeInfo accountsChangeInfo) {
			refreshAccountItemList();
		}
	};

	@NonNull
	private ISimpleDataProvider<AccountSelectListItem> mAccountListDataProvider = new ISimpleDataProvider<AccountSelectListItem>() {
		@Override
		public int getItemsCount() {
			synchronized (mAccountItemListSyncObj) {
				return mAccountItemList.size();
			}
		}

		@Override
		public AccountSelectListItem getItemAt(final int position) {
			synchronized (mAccountItemListSyncObj) {
				return mAccountItemList.get(position);
			}
		}

		@Override
		public void clean() {
			synchronized (mAccountItemListSyncObj) {
				mAccountItemList.clear();
			}
		}
	};

	/**
	 * Maps the new-message count to a badge. A count of 0 gives no badge, -1 gives the short
	 * voicemail label, counts above 9 give "9+", and other counts give their digits. For example,
	 * 12 becomes "9+" and 3 becomes "3". With badges turned off, no count is requested at all.
	 */
	@Nullable
	private BadgeInfo createBadgeInfo(@NonNull final Account account) {
		if (!mShowBadgeInfo) {
			return null;
		}

		final int badgeCount = mControllers.accounts.getMwi().getCountOfNewMessagesFor(account);
		if (badgeCount == 0) {
			return null;
		} else if (badgeCount == -1) {
			return new BadgeInfo(getString(R.string.tVoicemailShort));
		} else if (badgeCount > 9) {
			return new BadgeInfo("9+");
		} else {
			return new BadgeInfo(String.valueOf(badgeCount));
		}
	}
}
