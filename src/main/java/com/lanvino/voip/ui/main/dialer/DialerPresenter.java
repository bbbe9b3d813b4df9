/*
 * Presenter behind the dial pad screen: it turns account registration state into status text and
 * icons, routes the dial key to a transfer, an added call or a new call, sends DTMF, and handles
 * voicemail, redial and the T9 quick-search provider. It never touches views directly; every
 * result goes out through firePresenterEvent with one of the Events values. The account observer
 * is attached in onSubscribe and detached in onUnsubscribe, so refresh events flow only while
 * subscribed. Choosing an account takes two calls: getAccountSelectData stores a pending dial in
 * mPendingDial, and finishAccountSelection later consumes and clears it.
 */
package com.lanvino.voip.ui.main.dialer;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.util.SparseArray;
import android.view.KeyEvent;

import com.lanvino.common.controller.ClientConfig;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.accounts.IAccountsCtrlObserver;
import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.accounts.core.AccountsChangeInfo;
import com.lanvino.common.controller.accounts.core.filters.AccountsFilter;
import com.lanvino.common.controller.accounts.core.registration.AbstractRegistrationManager;
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState;
import com.lanvino.common.controller.accounts.core.registration.channels.ERegistrationChannel;
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelState;
import com.lanvino.common.controller.accounts.core.registration.channels.sip.ESipRegistrationState;
import com.lanvino.common.controller.accounts.helpers.ProvisioningDialPlan;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.controller.settings.gui.EGuiElement;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.uiframework.coloring.Coloring;
import com.lanvino.common.uiframework.presenters.AbstractPresenter;
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum;
import com.lanvino.common.uireusable.dataprovider.IFilterableDataProvider;
import com.lanvino.common.uireusable.dataprovider.T9DataProvider;
import com.lanvino.common.util.BriaError;
import com.lanvino.common.util.Optional;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.Validator;
import com.lanvino.common.util.device.Device;
import com.lanvino.common.util.phone.PhoneNumberUtils;
import com.lanvino.common.util.t9.T9ListItem;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.main.dialer.quickstart.QuickStartDataProvider;

public class DialerPresenter extends AbstractPresenter {
	private static final String TAG= "DialerPresenter";

	private boolean mIsDtmfMode;
	/**
	 * Numbers typed on the pad, keyed by key code; cleared before each validated new or added
	 * call, and read back by restoreNumberToDial only when the phone controller holds no saved
	 * number.
	 */
	private SparseArray<String> mSavedNumbersToDial = new SparseArray<>();
	/**
	 * first is true for "dial this number" and false for "make the chosen account primary"; second
	 * is the number. Written by getAccountSelectData and set back to null by
	 * finishAccountSelection.
	 */
	private Pair<Boolean, String> mPendingDial;
	// for ZTE devices
	private boolean mCheckDndPermissionsAsked;

	/**
	 * Read from Settings on every call, so a changed setting takes effect at once.
	 */
	public int getAccountBalanceTimeInterval() {
		return Settings.get(getContext()).getInt(ESetting.AccountBalanceTimeInterval);
	}

	/**
	 * Which button getVMStatus puts in the voicemail slot of the pad.
	 */
	public enum EVMStatus {
		Hidden, VoiceMail, GrabCall, QuickStartMenu
	}

	/**
	 * Some events carry a payload: REFRESH_NUMBER_TO_DIAL a String for the number field,
	 * SHOW_NOTIFICATION a String[] of {title, message}, SHOW_MESSAGE a single String.
	 */
	public enum Events implements IPresenterEventTypeEnum {
		REFRESH_VOICE_MAIL_ICON, REFRESH_DIAL_BUTTON, REFRESH_ACCOUNT_INFO, REFRESH_NUMBER_TO_DIAL, SHOW_NOTIFICATION, SHOW_MESSAGE, DIAL_FINISHED, DATA_LOADED, DATA_CLEARED, SHOW_DND_DIALOG
	}

	/**
	 * Created lazily by getQuickSearchDataProvider and dropped by cleanup, so it may be null at
	 * any point.
	 */
	@Nullable
	private T9DataProvider mDataProvider;
	/**
	 * Set by cleanup and cleared again by the first isCleaned call.
	 */
	private boolean mCleaned;

	public Account getPrimaryAccount() {
		return mControllers.accounts.getPrimaryAccount();
	}

	/**
	 * Only load completion reaches the view, as DATA_LOADED; the isEmpty flag and the loading
	 * callback are ignored here.
	 */
	private IFilterableDataProvider.DataProviderListener mDataProviderListener = new IFilterableDataProvider.DataProviderListener() {
		@Override
		public void onDataLoading() {
		}

		@Override
		public void onDataLoaded(boolean isEmpty) {
			firePresenterEvent(Events.DATA_LOADED);
		}
	};

	// hooking accounts state changes via listening events:
	// 1. channel state {with account that was affected}
	// 2. accounts list change

	private IAccountsCtrlObserver mAccountsObserver = new IAccountsCtrlObserver() {
		// List changes and channel changes both fire the same three refresh events, leaving the
		// view to rebuild button, account header and voicemail icon from current controller state.
		@Override
		public void onAccountsChanged(AccountsChangeInfo aChangeInfo) {
			firePresenterEvent(Events.REFRESH_DIAL_BUTTON);
			firePresenterEvent(Events.REFRESH_ACCOUNT_INFO);
			firePresenterEvent(Events.REFRESH_VOICE_MAIL_ICON);
		}

		@Override
		public void onChannelStateChanged(@NonNull Account aAccount, @NonNull AbstractRegistrationManager.RegistrationChannelId channelId, @NonNull IRegistrationChannelState aState) {
			firePresenterEvent(Events.REFRESH_DIAL_BUTTON);
			firePresenterEvent(Events.REFRESH_ACCOUNT_INFO);
			firePresenterEvent(Events.REFRESH_VOICE_MAIL_ICON);
		}

		@Override
		public void onStateChanged(@NonNull Account aAccount, @NonNull ERegistrationState aState) {

		}
	};

	/**
	 * The same observer object serves both the change and the state callbacks, so it is attached
	 * twice here and must be detached twice in onUnsubscribe.
	 */
	@MainThread
	@Override
	protected void onSubscribe() {
		super.onSubscribe();
		mControllers.accounts.attachChangeObserver(mAccountsObserver);
		mControllers.accounts.attachStateObserver(mAccountsObserver);
	}

	@MainThread
	@Override
	protected void onUnsubscribe() {
		super.onUnsubscribe();
		mControllers.accounts.detachStateObserver(mAccountsObserver);
		mControllers.accounts.detachChangeObserver(mAccountsObserver);
	}

	/**
	 * Builds the header for the primary account. Example: the primary is RegisteredOutboundOnly
	 * while another active SIP account is fully Registered; the icon stays the outbound-only one
	 * but the text becomes the plain registered string. With no primary account the name is empty
	 * and the text depends on whether any SIP accounts exist at all.
	 */
	public AccountInfo getAccountInfo() {
		AccountInfo accountInfo = new AccountInfo();

		Account account = mControllers.accounts.getPrimaryAccount();
		if (account != null) {
			accountInfo.accountName = account.getStr(EAccountSetting.AccountName);
			// getSipState reports tunnel-enabled accounts as Registered whatever their SIP channel
			// says.
			switch (getSipState(account)) {
				case Registered: // account is registered
					// display different status message. depends on is account registrared for inbound calls, or not?
					if (account.getChannelState(ERegistrationChannel.Sip) == ESipRegistrationState.RegisteredOutboundOnly) {// no, It is registered only for outbound.
						accountInfo.accountStatusIconResId = R.drawable.account_status_registred_outgoing;
						accountInfo.accountStatus = getString(R.string.tPrimaryAccountRegisteredOutbound);
						// show that you are registered if at least one of the active sip accounts is registered
						for (Account activeSipAccount : mControllers.accounts.getAccounts(AccountsFilter.ACTIVE_SIP)) {
							if (activeSipAccount.getChannelState(ERegistrationChannel.Sip) == ESipRegistrationState.Registered) { // this is registered account
								accountInfo.accountStatus = getString(R.string.tPrimaryAccountRegistered);
								break;
							}
						}
					} else { // yes, it is registered
						accountInfo.accountStatusIconResId = R.drawable.account_status_registred;
						accountInfo.accountStatus = getString(R.string.tPrimaryAccountRegistered);
					}
					break;
				case Unregistered:
				case Unregistering:
					accountInfo.accountStatusIconResId = R.drawable.account_status_disabled;
					accountInfo.accountStatus = getString(R.string.tPrimaryAccountDisabled);
					break;
				case Registering:
					accountInfo.accountStatusIconResId = R.drawable.account_status_trying_to_register;
					accountInfo.accountStatus = getString(R.string.tPrimaryAccountTryingToRegister);
					break;
				case RegistrationFailed:
					accountInfo.accountStatusIconResId = R.drawable.account_status_registration_failed;
					accountInfo.accountStatus = getString(R.string.tPrimaryAccountRegistrationFailed);
					break;
			}
		} else {
			accountInfo.accountName = "";
			if (mControllers.accounts.getAccounts(AccountsFilter.SIP).isEmpty()) {
				accountInfo.accountStatus = getString(R.string.tNoActiveAccount);
			} else {
				accountInfo.accountStatus = getString(R.string.tPrimaryAccountDisabled);
			}
			accountInfo.accountStatusIconResId = R.drawable.account_status_disabled;
		}

		accountInfo.isAccountSelectionPossible = false;
		// Both counts must exceed one. Example: two accounts of which only one is an enabled SIP
		// account gives false.
		if (mControllers.accounts.getAccounts().size() > 1 && mControllers.accounts.getAccounts(AccountsFilter.ENABLED_SIP).size() > 1) {
			accountInfo.isAccountSelectionPossible = true;
		}

		return accountInfo;
	}

	public boolean isTransfer() {
		return mControllers.phone.isAboutToTransfer();
	}

	public void setTransfer() {
		mControllers.phone.setAboutToTransfer(true);
	}

	public boolean canDial() {
		// True when at least one account of any type passes the getSipState check as Registered.
		return !mControllers.accounts.getAccounts(aAccount -> getSipState(aAccount) == ERegistrationState.Registered).isEmpty();
	}

	/**
	 * Tunnel-enabled accounts count as Registered without looking at the SIP channel; all others
	 * report their SIP channel state.
	 */
	private ERegistrationState getSipState(final Account aAccount) {
		if (aAccount.isStrettoTunnelAccountEnabled()) {
			return ERegistrationState.Registered;
		}
		return aAccount.getChannelState(ERegistrationChannel.Sip).getState();
	}

	public void setDial() {
		mControllers.phone.setAboutToTransfer(false);
	}

	public void setDtmfMode(boolean isDtmf) {
		mIsDtmfMode = isDtmf;
	}

	public boolean isDtmfMode() {
		return mIsDtmfMode;
	}

	/**
	 * For a dial the filter is 0 and no account is preselected (-1); for choosing the primary
	 * account the filter is 1 and the current primary's id is preselected. The pending request
	 * stored here is what finishAccountSelection acts on, so this must run first.
	 */
	public Bundle getAccountSelectData(boolean isDial, String numberToDial) {
		Account primaryAccount = isDial ? null : mControllers.accounts.getPrimaryAccount();

		Bundle args = new Bundle(2);
		args.putInt("ACCOUNT_FILTER", isDial ? 0 : 1);
		args.putInt("ACCOUNT_ID", primaryAccount != null ? primaryAccount.getId() : -1);
		args.putBoolean("SHOW_BADGE_INFO", true);

		mPendingDial = new Pair<>(isDial, numberToDial);

		return args;
	}

	/**
	 * An unknown id or a missing pending request does nothing, but the pending request is cleared
	 * either way, so each selection is used once.
	 */
	public void finishAccountSelection(int accountId) {
		Account account = mControllers.accounts.getAccount(accountId);
		if (account != null && mPendingDial != null) {
			if (mPendingDial.first) {
				dial(mPendingDial.second, account);
			} else {
				mControllers.accounts.setPrimaryAccount(account);
			}
		}

		mPendingDial = null;
	}

	/**
	 * More than one active SIP account is required, and the Accounts GUI element must not be
	 * configured as Hidden.
	 */
	public boolean canChooseDialOutAccount() {
		return mControllers.accounts.getAccounts(AccountsFilter.ACTIVE_SIP).size() > 1
				&& ClientConfig.get().getGuiVisibility(EGuiElement.Accounts) != EGuiVisibility.Hidden;
	}

	public void saveNumberToDial(int keyCode, String number) {
		mSavedNumbersToDial.put(keyCode, number);
	}

	/**
	 * A number set through the phone controller, for instance by redial, wins over the per-key
	 * value; with neither present the result is null, because SparseArray.get returns null for a
	 * missing key.
	 */
	public String restoreNumberToDial(int keyCode) {
		String lastCalled = mControllers.phone.getSavedDialerNumber(); // externally inserted number
		if (TextUtils.isEmpty(lastCalled)) {
			lastCalled = mSavedNumbersToDial.get(keyCode);
		}
		return lastCalled;
	}

	public boolean disableNativeKeyboardOnDialpad() {
		return mControllers.settings.getBool(ESetting.DisableNativeKeyboardOnDialpad);
	}

	public boolean disableEditMenuOnDialpad() {
		return mControllers.settings.getBool(ESetting.DisableEditMenuOnDialpad);
	}

	public boolean phoneNumberFormatting() {
		return mControllers.settings.getBool(ESetting.FeaturePhoneNumberFormatting);
	}

	public boolean hideInitialCursorOnDialpad() {
		return mControllers.settings.getBool(ESetting.HideInitialCursorOnDialpad);
	}

	/**
	 * Enabled SIP accounts that have a provisioning dial plan are tried in the order getAccounts
	 * returns them, and the first plan that matches supplies both the rewritten number and the
	 * account. When none matches, the original number goes out on the primary account, which may
	 * be null.
	 */
	protected void dial(String numberToDial) {
		final Account primaryAccount = mControllers.accounts.getPrimaryAccount();

		String dialTarget = numberToDial;
		Account dialAccount = primaryAccount;

		// the first enabled SIP account whose dial plan matches takes the call
		for (Account acc : mControllers.accounts.getAccounts(sipAccount -> sipAccount.getType() == EAccountType.Sip && !TextUtils.isEmpty(sipAccount.getStr(EAccountSetting.ProvisioningDialPlan)) && sipAccount.isEnabled())) {
			String dialPlanTemplate = acc.getStr(EAccountSetting.ProvisioningDialPlan);
			ProvisioningDialPlan dialPlan = new ProvisioningDialPlan(dialPlanTemplate);
			Optional<ProvisioningDialPlan.AppliedPlan> appliedPlan = dialPlan.apply(dialTarget);
			if (appliedPlan.getHasValue()) {
				dialTarget = appliedPlan.getValue().number;
				dialAccount = acc;
				Log.d(TAG, "dialPlan: number to dial: " + appliedPlan.getValue().number + " with sip acc " + dialAccount.getNickname());
				break;
			}
		}

		dial(dialTarget, dialAccount);
	}

	/**
	 * Returns true only on the call that fires SHOW_DND_DIALOG, which stops the dial. It returns
	 * false below API 23, for any other manufacturer, when notification policy access is already
	 * granted, when the dialog was already requested, or when the DoNotDisturbDialogShow setting
	 * is true.
	 */
	private boolean checkDnDPermissionsRequired() {
		if (Utils.getDevice(getContext()).getManufacturer() == Device.EManufacturer.ZTE && Build.VERSION.SDK_INT >= 23) {
			boolean res = false;
			if (((NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE)).isNotificationPolicyAccessGranted()) {
				res = false;
			} else if (!mCheckDndPermissionsAsked) {
				// permissions not asked yet, check do not show flag
				if (!Controllers.get().settings.getBool(ESetting.DoNotDisturbDialogShow)) {
					firePresenterEvent(Events.SHOW_DND_DIALOG);
					mCheckDndPermissionsAsked = true;
					res = true;
				}
			}
			return res;
		}
		return false;
	}

	/**
	 * Transfer mode is checked first, then any existing call turns the number into an added call,
	 * and only with no calls is a fresh call placed. The transfer flag is cleared only when
	 * processTransfer reports the transfer was sent.
	 */
	public void dial(String number, Account account) {
		if (checkDnDPermissionsRequired()) return;

		if (isTransfer()) {
			if (processTransfer(number, account)) {
				mControllers.phone.setAboutToTransfer(false);
			}
		} else if (mControllers.phone.getCallCount() > 0) {
			processAddCall(number, account);
		} else {
			processDial(number, account, false);
		}
	}

	/**
	 * The digit sent is the localized keypad string resource for the key, not the key code itself.
	 * Unknown key codes throw in debug builds and are only logged in release builds.
	 */
	public void sendDtmf(int keyCode) {
		@StringRes int res;
		switch (keyCode) {
			case KeyEvent.KEYCODE_0:
				res = R.string.tKeypad0;
				break;
			case KeyEvent.KEYCODE_1:
				res = R.string.tKeypad1;
				break;
			case KeyEvent.KEYCODE_2:
				res = R.string.tKeypad2;
				break;
			case KeyEvent.KEYCODE_3:
				res = R.string.tKeypad3;
				break;
			case KeyEvent.KEYCODE_4:
				res = R.string.tKeypad4;
				break;
			case KeyEvent.KEYCODE_5:
				res = R.string.tKeypad5;
				break;
			case KeyEvent.KEYCODE_6:
				res = R.string.tKeypad6;
				break;
			case KeyEvent.KEYCODE_7:
				res = R.string.tKeypad7;
				break;
			case KeyEvent.KEYCODE_8:
				res = R.string.tKeypad8;
				break;
			case KeyEvent.KEYCODE_9:
				res = R.string.tKeypad9;
				break;
			case KeyEvent.KEYCODE_STAR:
				res = R.string.tKeypadAstx;
				break;
			case KeyEvent.KEYCODE_POUND:
				res = R.string.tKeypadHash;
				break;
			default:
				if (ClientConfig.get().isDebugMode()) {
					throw new IllegalArgumentException("Unknown DTMF keycode: " + keyCode);
				}
				com.lanvino.common.util.Log.e(TAG, "sendDtmf: Wrong keycode " + keyCode);
				return;
		}

		mControllers.phone.getCallsApi().sendDtmf(getString(res));
	}

	private void processDial(String numberToDial, Account selAccount, boolean isPrefixCall) {
		// An empty field is not an error: redial loads the last called number into the field
		// instead of placing a call.
		if (TextUtils.isEmpty(numberToDial)) {
			redial();
			return;
		}

		// Normalized with the formatting and strip-dash settings; the result is accepted if it is
		// either a valid user name or a valid phone number.
		String number = PhoneNumberUtils.getCompletelyGoodPhoneNumber(numberToDial, mControllers.settings.getBool(ESetting.FeaturePhoneNumberFormatting),
				Controllers.get().settings.getBool(ESetting.StripDash));
		if (!Validator.isValidUserName(number) && !Validator.isValidPhoneNumber(number)) {
			firePresenterEvent(Events.SHOW_NOTIFICATION, new String[]{getString(R.string.tWarning), Html.fromHtml(getString(R.string.tDialNumberIncorrect1)).toString()});
		} else {
			// The field and saved numbers are cleared before the call attempt, so they stay empty
			// even if the call then fails.
			mSavedNumbersToDial.clear();
			firePresenterEvent(Events.REFRESH_NUMBER_TO_DIAL, "");
			boolean isCallError = false;

			if (isPrefixCall) {
				if (!mControllers.phone.prefixCall(number, selAccount != null ? selAccount.getNickname() : "", null)) {
					isCallError = true;
				}
			} else {
				if (!mControllers.phone.call(number, selAccount != null ? selAccount.getNickname() : "", "", CallData.ECallType.Generic)) {
					isCallError = true;
				}
			}

			if (isCallError) {
				fireToUnknowError();
			}

			if (!isCallError) {
				firePresenterEvent(Events.DIAL_FINISHED);
			}
		}
	}

	/**
	 * The title is the application name; the message is the phone controller's last error
	 * description, or a generic unknown-error string when there is none.
	 */
	protected void fireToUnknowError() {
		BriaError error = mControllers.phone.getLastError();
		String title = Utils.Build.getApplicationName(getContext());
		String msg = error != null ? error.getDescription() : getString(R.string.tUnknownError);
		firePresenterEvent(Events.SHOW_NOTIFICATION, new String[]{title, msg});
	}

	/**
	 * Same validation and clearing as processDial, but failure goes out as a SHOW_MESSAGE with the
	 * add-call error rather than a notification.
	 */
	private void processAddCall(String numberToDial, Account selAccount) {
		if (TextUtils.isEmpty(numberToDial)) {
			redial();
			return;
		}
		String number = PhoneNumberUtils.getCompletelyGoodPhoneNumber(numberToDial, mControllers.settings.getBool(ESetting.FeaturePhoneNumberFormatting),
				mControllers.settings.getBool(ESetting.StripDash));
		if (!Validator.isValidUserName(number) && !Validator.isValidPhoneNumber(number)) {
			firePresenterEvent(Events.SHOW_NOTIFICATION, new String[]{getString(R.string.tWarning), Html.fromHtml(getString(R.string.tDialNumberIncorrect1)).toString()});
		} else {
			mSavedNumbersToDial.clear();
			firePresenterEvent(Events.REFRESH_NUMBER_TO_DIAL, "");
			boolean isCallError = false;
			boolean ok = mControllers.phone.call(number, selAccount == null ? "" : selAccount.getNickname(), "", CallData.ECallType.Generic);
			if (!ok) {
				isCallError = true;
			}

			if (isCallError) {
				firePresenterEvent(Events.SHOW_MESSAGE, getString(R.string.msgAddCallErrorBasic));
			} else {
				firePresenterEvent(Events.DIAL_FINISHED);
			}
		}
	}

	/**
	 * Returns true only when a transfer request was actually sent. It needs an active call plus
	 * either a second call or a typed number; otherwise it shows the transfer-error message and
	 * returns false.
	 */
	private boolean processTransfer(String numberToDial, Account selAccount) {
		CallData activeCall = mControllers.phone.getActiveCall();
		if (activeCall == null) {
			return false;
		}
		if (mControllers.phone.getCallCount() > 1 || !TextUtils.isEmpty(numberToDial)) { // another call to transfer to, or a number was entered
			String number = PhoneNumberUtils.getCompletelyGoodPhoneNumber(numberToDial, mControllers.settings.getBool(ESetting.FeaturePhoneNumberFormatting),
					mControllers.settings.getBool(ESetting.StripDash));
			if (!Validator.isValidUserName(number) && !Validator.isValidPhoneNumber(number)) {
				firePresenterEvent(Events.SHOW_NOTIFICATION, new String[]{getString(R.string.tWarning), Html.fromHtml(getString(R.string.tDialNumberIncorrect1)).toString()});
			} else {
				// An entered number can still be refused when the active call reports that it
				// cannot be transferred.
				if (activeCall.isTransferPossible()) {
					firePresenterEvent(Events.REFRESH_NUMBER_TO_DIAL, "");
					mControllers.phone.transfer(activeCall.getCallId(), number, selAccount == null ? "" : selAccount.getNickname(), false);
					firePresenterEvent(Events.SHOW_MESSAGE, getString(R.string.tPhoneTabTransferringTo) + " " + number);
					firePresenterEvent(Events.DIAL_FINISHED);
					return true;
				} else {
					firePresenterEvent(Events.SHOW_MESSAGE, getString(R.string.tPhoneTabTransferNotPossible));
				}
			}
		} else {
			firePresenterEvent(Events.SHOW_MESSAGE, getString(R.string.msgTransferError));
		}
		return false;
	}

	protected void redial() {
		String lastCalled = getLastCalled();

		if (lastCalled.isEmpty()) {
			return;
		} else {
			if (lastCalled.startsWith("sip:")) {
				lastCalled = lastCalled.substring(4, lastCalled.length());
			}
			int pos = lastCalled.indexOf(";");
			// pos > 0, so a ';' in the first position is left in place.
			if (pos > 0) {
				lastCalled = (String) lastCalled.subSequence(0, pos);
			}

			if (!mControllers.settings.getBool(ESetting.ShowUriDomain) && lastCalled.indexOf('@') != -1 && mControllers.accounts != null) {
				Account account = mControllers.accounts.getPrimaryAccount();
				if (account != null) {
					String domain = account.getStr(EAccountSetting.Domain);
					String calledDomain = domain;
					// A trailing '@' as in "1234@" splits to a single part, so calledDomain stays
					// equal to the primary domain and the user part "1234" is kept.
					if (lastCalled.split("@").length > 1) {
						calledDomain = lastCalled.split("@")[1];
					}

					if (calledDomain.equals(domain)) {
						lastCalled = lastCalled.split("@")[0];
					} else if (calledDomain.contains(":")) {
						String[] calledDomains = calledDomain.split(":");
						if (calledDomains.length > 0 && calledDomains[0].equals(domain)) {
							lastCalled = lastCalled.split("@")[0];
						}
					}
				}

			}
		}
		mControllers.phone.setSavedDialerNumber(lastCalled);
		firePresenterEvent(Events.REFRESH_NUMBER_TO_DIAL, lastCalled);
	}

	protected String getLastCalled() {
		return mControllers.phone.getLastCalled();
	}

	/**
	 * With the one-click setting on, the voicemail number is called at once; otherwise it is only
	 * placed in the number field. No primary account means an empty number, which shows the
	 * not-present notification.
	 */
	public void processVoiceMail() {
		String vmNumber = "";
		Account account = mControllers.accounts.getPrimaryAccount();
		if (account != null) {
			vmNumber = mControllers.phone.getVoiceMailNumber(account.getNickname());
		}
		if (!TextUtils.isEmpty(vmNumber)) {
			if (mControllers.settings.getBool(ESetting.FeatureOneClickVMKeypadButton)) {
				callVoiceMail();
			} else {
				firePresenterEvent(Events.REFRESH_NUMBER_TO_DIAL, vmNumber);
			}
		} else {
			String err = getString(R.string.msgVMNumberNotPresent);
			String title = getString(R.string.msgVMNumberNotPresentTitle);
			firePresenterEvent(Events.SHOW_NOTIFICATION, new String[]{title, err});
		}
	}

	/**
	 * Plays the key's DTMF tone through the base controller; nothing is sent on a call.
	 */
	public void playPressedButtonSound(int keyCode) {
		int code = mControllers.base.getDtmfCode(keyCode);
		mControllers.base.playDTMF(code, -1);
	}

	public void callVoiceMail() {
		Account account = mControllers.accounts.getPrimaryAccount();
		if (account != null) {
			mControllers.phone.callVoiceMail(account.getNickname());
			firePresenterEvent(Events.DIAL_FINISHED);
		}
	}

	/**
	 * A null result message means nothing is shown; any other text is reported in a notification
	 * titled with the push-to-VoIP label.
	 */
	public void grabCall() {
		Account account = mControllers.accounts.getPrimaryAccount();
		String resultMsg = mControllers.phone.pushToVoIP(account == null ? "" : account.getNickname());
		if (resultMsg != null) {
			firePresenterEvent(Events.SHOW_NOTIFICATION, new String[]{getString(R.string.tPushToVoIPItem), resultMsg});
		}
	}

	public boolean longPressOneForVoicemail() {
		return mControllers.settings.getBool(ESetting.LongPressOneForVoicemail);
	}

	/**
	 * Precedence: hidden button, then grab call when both its settings are on, then QuickStartMenu
	 * when collaboration is available, then QuickStartMenu when the quick start provider has more
	 * than one item, else VoiceMail.
	 */
	protected EVMStatus getVMStatus() {
		EVMStatus res = EVMStatus.VoiceMail;
		if (mControllers.settings.getBool(ESetting.FeatureHideVoiceMailButton)) {
			res = EVMStatus.Hidden;
		} else if (mControllers.settings.getBool(ESetting.GrabCallShowOnDialpad) && mControllers.settings.getBool(ESetting.GrabCallEnabled)) {
			res = EVMStatus.GrabCall;
		} else if (mControllers.collaboration.isCollabAvailable()) {
			res = EVMStatus.QuickStartMenu;
			// check if we have more than one option for QuickStart menu
			QuickStartDataProvider dataProvider = new QuickStartDataProvider(getContext());
			if (dataProvider.getItemsCount() > 1) {
				res = EVMStatus.QuickStartMenu;
			}
		} else {
			QuickStartDataProvider dataProvider = new QuickStartDataProvider(getContext());
			if (dataProvider.getItemsCount() > 1) {
				res = EVMStatus.QuickStartMenu;
			}
		}
		return res;
	}

	/**
	 * The colour is kept as a string setting and decoded on every call.
	 */
	public int getBackgroundColor() {
		return Coloring.decodeColor(mControllers.settings.getStr(ESetting.ColorPhoneNumberBackground));
	}

	/**
	 * Creates the provider on first use and attaches the listener once, so repeated calls return
	 * the same instance until cleanup.
	 */
	public IFilterableDataProvider<T9ListItem> getQuickSearchDataProvider() {
		if (mDataProvider == null) {
			mDataProvider = new T9DataProvider(getContext());
			mDataProvider.attachWeakListener(mDataProviderListener);
		}
		return mDataProvider;
	}

	/**
	 * DATA_CLEARED is fired even when no provider existed, but mCleaned is set only when one was
	 * actually cleaned.
	 */
	public void cleanup() {
		if (mDataProvider != null) {
			mDataProvider.clean();
			mDataProvider = null;
			mCleaned = true;
		}
		firePresenterEvent(Events.DATA_CLEARED);
	}

	/**
	 * Read-once flag: a true result is reported to the first caller only.
	 */
	public boolean isCleaned() {
		boolean res = mCleaned;
		mCleaned = false;
		return res;
	}

	/**
	 * False only when a provider exists, holds no items and has a non-empty search query; no
	 * provider at all counts as data present.
	 */
	public boolean isQuickSearchDataPresent() {
		return mDataProvider == null || !mDataProvider.isEmpty() || mDataProvider.getSearchQuery().isEmpty();
	}
}
