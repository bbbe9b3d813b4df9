/*
 * Shows one row per enabled SIP account, with its new and saved voice mail counts and a button
 * that dials voice mail. populate clears the container and inflates a fresh row for each account.
 * It runs in onCreate and again whenever the presenter fires VM_STATUS_UPDATED. Those events
 * arrive only between subscribe in onStart and unsubscribe in onStop. Each call button carries its
 * account nickname as its view tag, and onClick reads that tag back to place the call through the
 * presenter.
 */
package com.lanvino.voip.ui.call;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.uiframework.annotations.InjectView;
import com.lanvino.common.uiframework.annotations.Layout;
import com.lanvino.common.uiframework.presenters.PresenterEvent;
import com.lanvino.common.uiframework.screens.AbstractScreen;
import com.lanvino.common.util.Log;
import com.lanvino.voip.R;

@Layout(R.layout.voice_mail_screen)
public class VoiceMailScreen extends AbstractScreen<VoiceMailPresenter> {

	private static final String TAG = "VoiceMailScreen";

	/**
	 * Parent of all account rows; populate empties it first, so rebuilding never duplicates rows.
	 */
	@InjectView(R.id.voicemail_details_screen_llContainer)
	private LinearLayout mVoiceMailContainer;

	@MainThread
	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Rows are built at creation, and again on every account change the presenter reports.
		populate();
	}

	@MainThread
	@Override
	public void onStart(@Nullable Bundle extras) {
		super.onStart(extras);
		getPresenter().subscribe(this);
	}

	@MainThread
	@Override
	public void onStop(boolean isChangingConfigurations) {
		super.onStop(isChangingConfigurations);
		getPresenter().unsubscribe();
	}

	@MainThread
	@Override
	public void onDestroy(boolean isChangingConfigurations) {
		super.onDestroy(isChangingConfigurations);
		destroyPresenter();
	}

	@NonNull
	@Override
	public Class<? extends VoiceMailPresenter> getPresenterClass() {
		return VoiceMailPresenter.class;
	}

	@Nullable
	@Override
	public String getTitle() {
		return getString(R.string.tVoiceMail);
	}

	@MainThread
	@Override
	public void onClick(@NonNull View view) {
		final int id = view.getId();

		if (id == R.id.voicemail_details_bCallVoiceMail) {
			// The tag is the nickname set in populate; a tag that is not a String is logged and no
			// call is placed.
			Object tag = view.getTag();

			if (tag instanceof String) {
				final String nickname = (String) tag;

				// Re-resolving the nickname skips the call if the account no longer exists since
				// the row was built.
				if (getPresenter().getAccount(nickname) != null) {
					String errMsg = getPresenter().callVoiceMail(nickname);
					if (errMsg != null) {
						toastLong(errMsg);
					}
				}
			} else {
				Log.e(TAG, "View TAG is not of type VoiceMailHelper.");
			}
		}

		// Runs for every click, including after a voice mail call attempt.
		super.onClick(view);
	}

	private void populate() {
		// Clearing before the hidden check means hidden messages leave an empty container rather
		// than stale rows.
		mVoiceMailContainer.removeAllViews();

		if (getPresenter().areMessagesHidden()) {
			return;
		}

		LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		for (Account account : getPresenter().getAccountList()) {
			LinearLayout llVoiceMailDetails = (LinearLayout) layoutInflater.inflate(R.layout.voice_mail_details_item, null);
			VoicemailDetailsScreenItemWrapper wrapper = new VoicemailDetailsScreenItemWrapper(llVoiceMailDetails);
			wrapper.getAccountName().setText(account.getStr(EAccountSetting.AccountName));

			// An empty voice mail number both disables the call button and forces the
			// not-available text, even for a registered account.
			boolean vmNumberNonEmpty = !TextUtils.isEmpty(account.getStr(EAccountSetting.VMNumber));

			// Sets the default look first, so only the branches below add the highlight circle or
			// white text.
			wrapper.getNewMessages().setTextColor(getResources().getColor(R.color.textPrimaryColor));
			wrapper.getNewMessages().setBackgroundResource(0);

			// Counts are shown only when the account is Registered, has an MWI subscription and
			// has a voice mail number; failing any one of these, both fields read not available.
			if (account.getState() == ERegistrationState.Registered
					&& account.getBool(EAccountSetting.MwiSubscription) && vmNumberNonEmpty) {

				// Example: NewVMCount 3 gets the circle background and white text, while 0, -1 and
				// -2 keep the default look here.
				if (account.getInt(EAccountSetting.NewVMCount) > 0) {
					wrapper.getNewMessages().setBackgroundResource(R.drawable.tab_indicator_circle);
					wrapper.getNewMessages().setTextColor(getResources().getColor(R.color.white));
				}

				wrapper.getSavedMessagesLayout().setVisibility(View.VISIBLE);

				// When both counts are -1, the new-messages field shows the MwiWaitingMsg text
				// instead of a number. It is circled when that text equals the localized yes
				// string, and the saved row is hidden.
				if (account.getInt(EAccountSetting.NewVMCount) == -1
						&& account.getInt(EAccountSetting.SavedVMCount) == -1) {
					if (account.getStr(EAccountSetting.MwiWaitingMsg).equalsIgnoreCase(getString(R.string.tYes))) {
						wrapper.getNewMessages().setBackgroundResource(R.drawable.tab_indicator_circle);
					}

					wrapper.getNewMessages().setText(account.getStr(EAccountSetting.MwiWaitingMsg));
					wrapper.getSavedMessagesLayout().setVisibility(View.GONE);
				} else if (account.getInt(EAccountSetting.NewVMCount) == -2
						&& account.getInt(EAccountSetting.SavedVMCount) == -2) {
					wrapper.getNewMessages().setText(getString(R.string.tVoiceMailDetailsNotAvailable));
					wrapper.getSavedMessages().setText(getString(R.string.tVoiceMailDetailsNotAvailable));
				} else {
					// Mixed values fall through to here, e.g. new -1 with saved 4 prints "-1" and
					// "4".
					wrapper.getNewMessages().setText(String.valueOf(account.getInt(EAccountSetting.NewVMCount)));
					wrapper.getSavedMessages().setText(String.valueOf(account.getInt(EAccountSetting.SavedVMCount)));
				}
			} else {
				wrapper.getNewMessages().setText(getString(R.string.tVoiceMailDetailsNotAvailable));
				wrapper.getSavedMessages().setText(getString(R.string.tVoiceMailDetailsNotAvailable));
			}

			wrapper.getNewMessagesLayout().invalidate();
			Button callVoicemail = wrapper.getCallVoicemailButton();
			callVoicemail.setOnClickListener(this);
			// This tag is the only link from the button back to its account in onClick.
			callVoicemail.setTag(account.getNickname());
			callVoicemail.setEnabled(vmNumberNonEmpty);

			// A dimmed text colour accompanies the disabled state when there is no voice mail
			// number.
			int color = getResources().getColor(vmNumberNonEmpty ? R.color.textPrimaryColor : R.color.primary_light);
			callVoicemail.setTextColor(color);

			mVoiceMailContainer.addView(llVoiceMailDetails);
		}
	}

	@Override
	public void onPresenterEvent(@NonNull PresenterEvent presenterEvent) {
		if (presenterEvent.getType() == VoiceMailPresenter.VoiceMailPresenterEvents.VM_STATUS_UPDATED) {
			populate();
		}
	}

	/**
	 * Wraps one inflated row and looks up each child view on first request only, then caches it,
	 * so repeated getter calls do not search the view tree again.
	 */
	class VoicemailDetailsScreenItemWrapper {
		private View mBaseView;
		private TextView mAccountName;
		private LinearLayout mNewMessagesLayout;
		private TextView mNewMessages;
		private LinearLayout mSavedMessagesLayout;
		private TextView mSavedMessages;
		private Button mCallVoicemail;

		VoicemailDetailsScreenItemWrapper(View base) {
			mBaseView = base;
		}

		private TextView getAccountName() {
			if (mAccountName == null) {
				mAccountName = (TextView) mBaseView.findViewById(R.id.voicemail_details_tvAccountName);
			}
			return mAccountName;
		}

		LinearLayout getNewMessagesLayout() {
			if (mNewMessagesLayout == null) {
				mNewMessagesLayout = (LinearLayout) mBaseView.findViewById(R.id.voicemail_details_llNewMessages);
			}
			return mNewMessagesLayout;
		}

		TextView getNewMessages() {
			if (mNewMessages == null) {
				mNewMessages = (TextView) mBaseView.findViewById(R.id.voicemail_details_tvNewMessages);
			}
			return mNewMessages;
		}

		LinearLayout getSavedMessagesLayout() {
			if (mSavedMessagesLayout == null) {
				mSavedMessagesLayout = (LinearLayout) mBaseView.findViewById(R.id.voicemail_details_llSavedMessages);
			}
			return mSavedMessagesLayout;
		}

		TextView getSavedMessages() {
			if (mSavedMessages == null) {
				mSavedMessages = (TextView) mBaseView.findViewById(R.id.voicemail_details_tvSavedMessages);
			}
			return mSavedMessages;
		}

		Button getCallVoicemailButton() {
			if(mCallVoicemail == null) {
				mCallVoicemail = (Button) mBaseView.findViewById(R.id.voicemail_details_bCallVoiceMail);
			}
			return mCallVoicemail;
		}
	}
}
