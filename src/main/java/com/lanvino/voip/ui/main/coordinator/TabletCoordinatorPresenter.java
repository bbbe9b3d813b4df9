/*
 * Presenter for the tablet main coordinator screen: it watches account registration, the user's
 * own presence and call media, and turns each change into a presenter event the view reacts to.
 * Account and presence observers live from onSubscribe to onUnsubscribe, while the calls-api
 * listener lives from onCreate to onDestroy. Account status, mute-button and output-button state
 * are computed inside offloadLightWork and delivered through firePresenterEvent with a payload.
 * The view also calls in directly for queries and actions such as toggling mute (with microphone
 * permission handling), picking an audio output, building the account-selection bundle and
 * checking whether presence may be edited.
 */
package com.lanvino.voip.ui.main.coordinator;

import android.Manifest;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.CallSuper;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.v4.util.Pair;
import android.widget.Toast;

import com.lanvino.common.controller.ClientConfig;
import com.lanvino.common.controller.accounts.IAccountsCtrlObserver;
import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.accounts.core.AccountsChangeInfo;
import com.lanvino.common.controller.accounts.core.filters.AccountsFilter;
import com.lanvino.common.controller.accounts.core.registration.AbstractRegistrationManager;
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState;
import com.lanvino.common.controller.accounts.core.registration.channels.ERegistrationChannel;
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelState;
import com.lanvino.common.controller.accounts.core.registration.channels.sip.ESipRegistrationState;
import com.lanvino.common.controller.phone.callsapi.CallInfo;
import com.lanvino.common.controller.phone.callsapi.CallsApiAdapter;
import com.lanvino.common.controller.phone.callsapi.ICallsApi;
import com.lanvino.common.controller.phone.callsapi.media.MediaInfoChanges;
import com.lanvino.common.controller.presence.ISelfPresenceUpdateObserver;
import com.lanvino.common.controller.presence.OwnPresence;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.permission.PermissionHandler;
import com.lanvino.voip.BriaSipGraph;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.call.helpers.EAudioOutput;
import com.lanvino.voip.ui.main.dialer.AccountInfo;
import com.lanvino.voip.ui.main.im.ImStatusChangePresenter;

import java.util.EnumSet;

public class TabletCoordinatorPresenter extends AbstractMainCoordinatorPresenter {
	
	/**
	 * One observer instance serves both the state and the change subscriptions, so a
	 * registration-state change and an account-list change both rebuild the whole AccountInfo;
	 * channel-level changes are deliberately ignored here.
	 */
	private IAccountsCtrlObserver mAccountsObserver = new IAccountsCtrlObserver() {

        @Override
        public void onStateChanged(@NonNull Account account, @NonNull ERegistrationState eRegistrationState) {
            updateAccountInfo();
        }

        @Override
		public void onAccountsChanged(AccountsChangeInfo account) {
			updateAccountInfo();
		}

        @Override
        public void onChannelStateChanged(@NonNull Account account, @NonNull AbstractRegistrationManager.RegistrationChannelId registrationChannelId, @NonNull IRegistrationChannelState iRegistrationChannelState) {

        }
    };
	/**
	 * Fires PRESENCE_UPDATED with no payload, so the view has to re-query values such as
	 * getPresenceIcon itself.
	 */
	private ISelfPresenceUpdateObserver mSelfPresenceUpdateObserver = new ISelfPresenceUpdateObserver() {

		@Override
		public void onPresenceUpdate(OwnPresence presence, OwnPresence oldPresence) {
			firePresenterEvent(Events.PRESENCE_UPDATED);
		}
	};

	private ImStatusChangePresenter.EditabilityDecider getImStatusChangePresenterEditabilityDecider() {
	    return BriaSipGraph.INSTANCE.getImStatusChangePresenterEditabilityDecider();
    }

	@MainThread
	@Override
	protected void onSubscribe() {
		super.onSubscribe();
		// The same mAccountsObserver is attached twice, once per notification kind, and
		// onUnsubscribe must detach it from both.
		mControllers.accounts.attachStateObserver(mAccountsObserver);
		mControllers.accounts.attachChangeObserver(mAccountsObserver);
		mControllers.presence.getSelfPresenceUpdateObservable().attachWeakObserver(mSelfPresenceUpdateObserver);
	}

	@MainThread
	@Override
	protected void onUnsubscribe() {
		super.onUnsubscribe();
		mControllers.accounts.detachChangeObserver(mAccountsObserver);
		mControllers.accounts.detachStateObserver(mAccountsObserver);
		mControllers.presence.getSelfPresenceUpdateObservable().detachObserver(mSelfPresenceUpdateObserver);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Registered in onCreate rather than onSubscribe, so call and media events keep arriving
		// while the presenter is unsubscribed, until onDestroy removes the listener.
		mControllers.phone.getCallsApi().addListener(mCallsApiListener);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mControllers.phone.getCallsApi().removeListener(mCallsApiListener);
	}

	public boolean isVoiceMailVisible() {
		// Voicemail is shown unless the hide-button feature setting is true.
		return !mControllers.settings.getBool(ESetting.FeatureHideVoiceMailButton);
	}

	public void updateAccountInfo() {
		// Builds an AccountInfo describing the primary account and posts it as the
		// ACCOUNT_INFO_UPDATED payload; every field the view reads is assigned on each path below.
		offloadLightWork(() -> {

			AccountInfo accountInfo = new AccountInfo();

			Account primaryAccount = mControllers.accounts.getPrimaryAccount();
			// With no primary account the status text separates "no accounts at all" from
			// "accounts exist but none is primary", both using the disabled icon and an empty
			// name.
			if (primaryAccount == null) {
				accountInfo.accountName = "";
				if (mControllers.accounts.getAccounts().isEmpty()) {
					accountInfo.accountStatus = getString(R.string.tNoActiveAccount);
				} else {
					accountInfo.accountStatus = getString(R.string.tPrimaryAccountDisabled);
				}
				accountInfo.accountStatusIconResId = R.drawable.account_status_disabled;
			} else {
				accountInfo.accountName = primaryAccount.getStr(EAccountSetting.AccountName);

				switch (primaryAccount.getState()) {
					case Unregistering:
					case Unregistered:
						accountInfo.accountStatusIconResId = R.drawable.account_status_disabled;
						accountInfo.accountStatus = getString(R.string.tPrimaryAccountDisabled);
						break;
					case Registering:
						accountInfo.accountStatusIconResId = R.drawable.account_status_trying_to_register;
						accountInfo.accountStatus = getString(R.string.tPrimaryAccountTryingToRegister);
						break;
					case Registered:
						// An outbound-only primary keeps the outgoing icon, but its text is raised
						// to "registered" if any active SIP account is fully registered; e.g. a
						// primary that is outbound-only plus a second, registered SIP account
						// gives the outgoing icon with the registered text.
						if (primaryAccount.getChannelState(ERegistrationChannel.Sip) == ESipRegistrationState.RegisteredOutboundOnly) {
							accountInfo.accountStatusIconResId = R.drawable.account_status_registred_outgoing;
							accountInfo.accountStatus = getString(R.string.tPrimaryAccountRegisteredOutbound);
							for (Account account : mControllers.accounts.getAccounts(AccountsFilter.ACTIVE_SIP)) {
								if (account.getChannelState(ERegistrationChannel.Sip) == ESipRegistrationState.Registered) {
									accountInfo.accountStatus = getString(R.string.tPrimaryAccountRegistered);
									break;
								}
							}
						} else {
							accountInfo.accountStatusIconResId = R.drawable.account_status_registred;
							accountInfo.accountStatus = getString(R.string.tPrimaryAccountRegistered);
						}
						break;
					// Any other registration state falls here and is shown as a failed
					// registration.
					default:
						accountInfo.accountStatusIconResId = R.drawable.account_status_registration_failed;
						accountInfo.accountStatus = getString(R.string.tPrimaryAccountRegistrationFailed);
				}
			}

			accountInfo.isAccountSelectionPossible = false;
			// Selection needs more than one account overall and more than one enabled SIP account;
			// e.g. three accounts of which only one is enabled SIP leaves it false.
			if (mControllers.accounts.getAccounts().size() > 1 && mControllers.accounts.getAccounts(AccountsFilter.ENABLED_SIP).size() > 1) {
				accountInfo.isAccountSelectionPossible = true;
			}
			firePresenterEvent(Events.ACCOUNT_INFO_UPDATED, accountInfo);
		});
	}

	/**
	 * Yes returns true; a missing account also shows a toast before returning false, while a
	 * missing feature or any other result returns false silently.
	 */
	public boolean isPresenceChangingPossible() {

		ImStatusChangePresenter.EditingIsPossible result =
				getImStatusChangePresenterEditabilityDecider().canChangeAnything();
		switch (result) {
			case Yes:
				return true;
			case No_FeatureMissing:
				return false;
			case No_AcccountMissing:
				Toast.makeText(getContext(), R.string.tPresenceCannotBeChanged, Toast.LENGTH_LONG).show();
				return false;
			default:
				return false;
		}
	}

	/**
	 * Returns 0, meaning no icon, whenever the ImPresence setting is off.
	 */
	public int getPresenceIcon() {
		return mControllers.settings.getBool(ESetting.ImPresence) ?
				mControllers.presence.getPresence().getStatus().getIconResourceId() : 0;
	}

	public boolean lessThanTwoSipAccounts() {
		return mControllers.accounts.getAccounts(AccountsFilter.ENABLED_SIP).size() < 2;
	}

	public Bundle getAccountSelectData() {
		// The bundle carries filter 0 and the primary account's id, or -1 when there is no primary
		// account.
		Bundle data = new Bundle(2);
		Account primary = mControllers.accounts.getPrimaryAccount();
		data.putInt("ACCOUNT_FILTER", 0);
		data.putInt("ACCOUNT_ID", primary != null ? primary.getId() : -1);
		return data;
	}


	public void finishAccountSelection(int accountId) {
		// An id that matches no account is ignored, leaving the primary unchanged.
		Account account = mControllers.accounts.getAccount(accountId);
		if( account != null ) {
			mControllers.accounts.setPrimaryAccount(account);
		}
	}

	public void toggleMuteState() {
		// Does nothing without an active call; if the microphone permission is missing it asks for
		// it with request code 113 instead of toggling, so the first tap after a denial only
		// prompts.
		if( getCallsApi().getActiveCall() != null ) {
			if( PermissionHandler.checkPermission(getContext(), Manifest.permission.RECORD_AUDIO) ) {
				// isMicMuted treats state 2 as muted, so a muted microphone is set to 1 and
				// anything else is set to 2.
				if( isMicMuted() ) {
					getCallsApi().setMicMuteState(1);
				}
				else {
					getCallsApi().setMicMuteState(2);
				}
			}
			else
			{
				requestOnePermission(Manifest.permission.RECORD_AUDIO, 113, getString(R.string.tPermissionMicrophone));
			}
		}
	}

	protected boolean isMicMuted() {
		boolean hasPermRecord = PermissionHandler.checkPermission(getContext(), Manifest.permission.RECORD_AUDIO);
		// Reports muted whenever the record permission is absent, even if the calls api's mute
		// state is not 2, so the button shows muted until permission is granted.
		return getCallsApi().getMicMuteState() == 2  || !hasPermRecord;
	}

	public ICallsApi getCallsApi() {
		return mControllers.phone.getCallsApi();
	}

	public int countOutputDevices() {
		return getCallsApi().getAvailableOutputDevices().length;
	}

	public void toggleSpeaker() {
		getCallsApi().toggleSpeaker();
	}

	/**
	 * Maps each raw device code through EAudioOutput.findByMediaInfo; codes that map to the same
	 * value collapse into one entry of the set.
	 */
	public EnumSet<EAudioOutput> getSupportedOutputDevices() {
		int[] available = getCallsApi().getAvailableOutputDevices();
		EnumSet<EAudioOutput> ret = EnumSet.noneOf(EAudioOutput.class);
		for( int mediaInfo : available ) {
			ret.add(EAudioOutput.findByMediaInfo(mediaInfo));
		}
		return ret;
	}

	public EAudioOutput getActiveOutputDevice() {
		int activeDevice = getCallsApi().getOutputDevice();
		return EAudioOutput.findByMediaInfo(activeDevice);
	}

    @CallSuper
    public void onMediaInfoChanged(@NonNull MediaInfoChanges changes) {
        // Debug builds log the changed input and output states as hex, or "unchanged" for a side
        // that did not change.
        if( ClientConfig.get().isDebugMode() ) {
            boolean mediaInput = changes.hasMedia(MediaInfoChanges.MEDIA_INPUT);
            boolean mediaOutput = changes.hasMedia(MediaInfoChanges.MEDIA_OUTPUT);
            debug("Media info changed: Input is "+(mediaInput ? (Integer.toHexString(changes.getState(MediaInfoChanges.MEDIA_INPUT))) : "unchanged")
                    +", Output is "+(mediaOutput
                    ? Integer.toHexString(changes.getState(MediaInfoChanges.MEDIA_OUTPUT)) : "unchanged"));
        }
        // When input changed, the mute button is refreshed, and the output button too if output
        // changed as well. An output change alone refreshes both buttons.
        if( changes.hasMedia(MediaInfoChanges.MEDIA_INPUT) ) {
            updateMuteButton();
            if( changes.hasMedia(MediaInfoChanges.MEDIA_OUTPUT) ) {
                updateOutputButton();
            }
        }
        else if( changes.hasMedia(MediaInfoChanges.MEDIA_OUTPUT) ) {
            updateMuteButton();
            updateOutputButton();
        }
    }

	public void updateMuteButton() {
		// Payload pair is (call in progress, mic muted); a call counts as in progress only while
		// OUTGOING or ACTIVE, so a ringing or held call leaves the button inactive.
		offloadLightWork(() -> {
			CallInfo call = getCallsApi().getActiveCall();
			boolean callInProgress = call != null &&
					(call.getState() == CallInfo.ECallState.OUTGOING || call.getState() == CallInfo.ECallState.ACTIVE);
			Pair<Boolean, Boolean> data = new Pair<>(callInProgress, isMicMuted());
			firePresenterEvent(Events.MUTE_BUTTON_UPDATED, data);
		});
	}

	public void updateOutputButton() {
		offloadLightWork(() -> {
			// Payload pair is (button enabled, icon), both recomputed from the calls api each
			// time.
			Pair<Boolean, Drawable> data = new Pair<>(getAudioOutputState(), getAudioOutputIcon());
			firePresenterEvent(Events.OUTPUT_BUTTON_UPDATED, data);
		});
	}

	@NonNull
	private Drawable getAudioOutputIcon() {
		EnumSet<EAudioOutput> outputs = getSupportedOutputDevices();
		EAudioOutput active = getActiveOutputDevice();
		boolean hasSpeaker = outputs.contains(EAudioOutput.SPEAKER);
		// With at most one output there is nothing to choose from, so the speaker contrast icon is
		// shown whatever device is active.
		if (outputs.size() <= 1) {
			return EAudioOutput.SPEAKER.loadContrastIcon(getContext(),
					ESetting.ColorNavBar, BriaGraph.INSTANCE.getColoring(), mControllers.settings);
		}
		else if (outputs.size() == 2 && hasSpeaker) {
			// With exactly two outputs including the speaker, speaker plus earpiece always shows
			// the speaker icon; e.g. active earpiece gives the contrast icon, active speaker gives
			// the plain icon in the selection colour; any other partner device shows the active
			// device's icon.
			boolean speakerActive = active == EAudioOutput.SPEAKER;
			active = outputs.contains(EAudioOutput.EARPIECE) ? EAudioOutput.SPEAKER : active;
			if (speakerActive) {
				return active.loadPlainIcon(getContext(),
						ESetting.ColorSelection, BriaGraph.INSTANCE.getColoring(), mControllers.settings);
			}
			return active.loadContrastIcon(getContext(),
					ESetting.ColorNavBar, BriaGraph.INSTANCE.getColoring(), mControllers.settings);
		}
		else {
			// Three or more outputs use the active device's spinner-style icon, signalling a
			// chooser rather than a toggle.
			return active.loadContrastSpinnerIcon(getContext(), ESetting.ColorNavBar,
					BriaGraph.INSTANCE.getColoring(), mControllers.settings);
		}
	}

	private boolean getAudioOutputState() {
		boolean enabled = false;
		// The button is enabled only when more than one output device exists and a call is
		// OUTGOING or ACTIVE; one device or no live call returns false.
		if (countOutputDevices() > 1) {
			enabled = true;
		}

		CallInfo call = getCallsApi().getActiveCall();
		boolean callInProgress = call != null &&
				(call.getState() == CallInfo.ECallState.OUTGOING || call.getState() == CallInfo.ECallState.ACTIVE);
		return enabled && callInProgress;
	}

	public void setOutputDevice(int outputDevice) {
		getCallsApi().setOutputDevice(outputDevice, true);
	}

	/**
	 * An ENDED active call counts as not in call, the same as having no active call.
	 */
	public boolean isNotInCall() {
		CallInfo call = getCallsApi().getActiveCall();
		return call == null || call.getState() == CallInfo.ECallState.ENDED;
	}

	/**
	 * Bridges calls-api callbacks to the presenter: media changes go to onMediaInfoChanged, and
	 * both a changed active call and an ended call raise ACTIVE_CALL_CHANGED without a payload.
	 */
	private CallsApiAdapter mCallsApiListener = new CallsApiAdapter(){

		@Override
		public void onMediaInfoChanged(@NonNull MediaInfoChanges changes) {
            TabletCoordinatorPresenter.this.onMediaInfoChanged(changes);
		}

		@Override
		public void onActiveCallChanged(@NonNull CallInfo call) {
			firePresenterEvent(Events.ACTIVE_CALL_CHANGED);
		}

		@Override
		public void onCallEnded(@NonNull CallInfo call, boolean b) {
			firePresenterEvent(Events.ACTIVE_CALL_CHANGED);
		}
	};

	public int getAccountBalanceTimeInterval(){
		// Reads the interval through Settings.get(getContext()) instead of mControllers.settings.
		return Settings.get(getContext()).getInt(ESetting.AccountBalanceTimeInterval);
	}

	/**
	 * Package-private, so only code in the coordinator package can read the primary account this
	 * way; it may return null when none is set.
	 */
	Account getPrimaryAccount(){
		return mControllers.accounts.getPrimaryAccount();
	}
}
