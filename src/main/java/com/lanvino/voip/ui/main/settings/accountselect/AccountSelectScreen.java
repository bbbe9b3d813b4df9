/*
 * Shows the account chooser. It reads a filter code, a preselected account id, a badge flag and a
 * title from the config bundle and passes them to the presenter. The presenter's items are then
 * listed in a vertical recycler. Item clicks go to the presenter: its ACCOUNT_LIST_CHANGED event
 * refreshes the adapter, and its ACCOUNT_CHOSEN event closes the holding dialog if there is one
 * and publishes the chosen id under KEY_SELECTED_ACCOUNT. The presenter is subscribed in onStart
 * and unsubscribed in onStop.
 */
package com.lanvino.voip.ui.main.settings.accountselect;

import android.os.Bundle;
import android.support.annotation.IntDef;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.lanvino.common.controller.accounts.core.filters.AccountsFilter;
import com.lanvino.common.controller.accounts.core.filters.IAccountsFilter;
import com.lanvino.common.uiframework.annotations.InjectView;
import com.lanvino.common.uiframework.annotations.Layout;
import com.lanvino.common.uiframework.lists.recycler.OnRecyclerItemClickListener;
import com.lanvino.common.uiframework.presenters.PresenterEvent;
import com.lanvino.common.uiframework.screens.AbstractScreen;
import com.lanvino.voip.R;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Layout (R.layout.account_select_list_v2)
public class AccountSelectScreen extends AbstractScreen<AccountSelectPresenter> implements OnRecyclerItemClickListener {
	public static final String TAG = "AccountSelectScreen";

	// Source-retained IntDef, so the five allowed filter codes are checked only by tooling, not at
	// run time.
	@Retention(RetentionPolicy.SOURCE)
	@IntDef({FILTER_ALL, FILTER_SIP_ACTIVE, FILTER_SIP_ENABLED, FILTER_IM_ACTIVE_NO_HARDWIRED, FILTER_SMS_ACTIVE})
	public @interface FilterType {}
	public static final int FILTER_ALL = -1, FILTER_SIP_ACTIVE = 0, FILTER_SIP_ENABLED = 1, FILTER_IM_ACTIVE_NO_HARDWIRED = 2, FILTER_SMS_ACTIVE = 3;

	// Keys read from the config bundle. KEY_SELECTED_ACCOUNT is also the key of the published
	// result.
	public static final String KEY_SELECTED_ACCOUNT = "ACCOUNT_ID";
	public static final String KEY_FILTER = "ACCOUNT_FILTER";
	public static final String KEY_SHOW_BADGE_INFO = "SHOW_BADGE_INFO";
	public static final String KEY_TITLE = "SCREEN_TITLE";

	@InjectView (R.id.account_select_list)
	private RecyclerView mList;
	@Nullable
	private AccountSelectListAdapter mAdapter;

	@InjectView (R.id.dialog_screen_title)
	private TextView mTitleView;

	@Nullable
	private String mTitle;

	@Override
	public void onPresenterEvent(@NonNull final PresenterEvent event) {
		final AccountSelectPresenter.Events type = (AccountSelectPresenter.Events) event.getType();
		switch (type) {
			case ACCOUNT_LIST_CHANGED:
				// mAdapter is still null while onCreate applies the config, because
				// setAccountListConfig fires this event before the adapter is created.
				if (mAdapter != null) {
					mAdapter.notifyDataChanged();
				}
				break;

			case ACCOUNT_CHOSEN:
				// The dialog is dismissed before the result is published.
				if (isInsideDialog()) {
					dismissScreenHolderDialog();
				}

				if (shouldPublishResult()) {
					// Holds one int: the id read back from the presenter, or -1 when it holds no
					// account.
					final Bundle result = new Bundle(1);
					result.putInt(AccountSelectScreen.KEY_SELECTED_ACCOUNT, getPresenter().getSelectedAccountId());
					publishResult(result);
				}
				break;
		}
	}

	@NonNull
	@Override
	public Class<? extends AccountSelectPresenter> getPresenterClass() {
		return AccountSelectPresenter.class;
	}

	@Override
	public String getTitle() {
		// Uses the default chooser title when the config gave none.
		return mTitle != null ? mTitle : getString(R.string.tAccChooserDialog);
	}

	@Override
	public TextView getTitleView() {
		return mTitleView;
	}

	@MainThread
	@Override
	public void onCreate(@Nullable final Bundle bundle) {
		super.onCreate(bundle);

		// The config is applied first so the presenter's list is built with the right filter and
		// selection before the adapter starts reading it.
		applyScreenConfig(bundle);
		updateTitle();

		mAdapter = new AccountSelectListAdapter(mList);
		// The adapter reads the presenter's provider directly, so both share one list and one
		// lock.
		mAdapter.setDataProvider(getPresenter().getAccountListDataProvider());
		mAdapter.setOnItemClickListener(this);

		mList.setLayoutManager(new LinearLayoutManager(getActivity()));
		mList.setAdapter(mAdapter);
	}


	// A new config goes through the same path, and missing keys reset to defaults. For example, a
	// bundle without KEY_TITLE clears an earlier custom title.
	@MainThread
	@Override
	public void onNewConfig(@Nullable final Bundle config) {
		super.onNewConfig(config);

		applyScreenConfig(config);

		updateTitle();
	}

	private void applyScreenConfig(@Nullable final Bundle config) {
		// A null bundle or absent keys give FILTER_ALL, account id -1, no badges and no title.
		@FilterType final int filterId = config != null ? config.getInt(KEY_FILTER, FILTER_ALL) : FILTER_ALL;
		final int accountId = config != null ? config.getInt(KEY_SELECTED_ACCOUNT, -1) : -1;
		final boolean showBadgeInfo = config != null && config.getBoolean(KEY_SHOW_BADGE_INFO, false);
		mTitle = config != null ? config.getString(KEY_TITLE) : null;
		getPresenter().setAccountListConfig(findAccountFilter(filterId), accountId, showBadgeInfo);
	}

	@MainThread
	@Override
	public void onStart(@Nullable final Bundle config) {
		super.onStart(config);
		getPresenter().subscribe(this);
	}

	@MainThread
	@Override
	public void onStop(final boolean isFinal) {
		super.onStop(isFinal);
		getPresenter().unsubscribe();
	}

	@NonNull
	private IAccountsFilter findAccountFilter(@FilterType final int filterId) {
		switch (filterId) {
			case FILTER_ALL:
				return AccountsFilter.ALL;

			case FILTER_SIP_ACTIVE:
				return AccountsFilter.ACTIVE_SIP;

			case FILTER_SIP_ENABLED:
				return AccountsFilter.ENABLED_SIP;

			case FILTER_IM_ACTIVE_NO_HARDWIRED:
				return AccountsFilter.ACTIVE_IM_NO_HARDWIRED;

			case FILTER_SMS_ACTIVE:
				return AccountsFilter.ACTIVE_SMS;
		}

		return AccountsFilter.ALL;
	}

	@Override
	public void onItemClick(final View view, final int position) {
		getPresenter().selectAccount(position);
	}
}
