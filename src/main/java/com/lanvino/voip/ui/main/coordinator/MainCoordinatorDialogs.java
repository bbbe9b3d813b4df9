package com.lanvino.voip.ui.main.coordinator;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.widget.EditText;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.accounts.core.AccountData;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.EPushNagState;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.modules.store.GoodReviewDriver;
import com.lanvino.common.network.INetworkObserver;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.uiframework.presenters.PresenterEvent;
import com.lanvino.common.util.SipAddressUtils;
import com.lanvino.voip.R;

/**
 * The prompts the main coordinator's presenter asks for, one set for the phone and the tablet
 * coordinator screens: each is a plain dialog whose buttons give the presenter its answer.
 */
final class MainCoordinatorDialogs {

	/** The rating prompt's choices, in the order of R.array.tRatingChoices. */
	private static final GoodReviewDriver.UserAction[] RATING_CHOICES = {GoodReviewDriver.UserAction.Rated,
			GoodReviewDriver.UserAction.WantsToBeReminded, GoodReviewDriver.UserAction.DoesNotWantToRate,
			GoodReviewDriver.UserAction.NotEnjoying};

	private final PhoneCoordinatorScreen<?> mScreen;
	/** The logout-when-charging notice, closed when the charger is removed. */
	@Nullable
	private AlertDialog mChargingLogout;

	MainCoordinatorDialogs(@NonNull PhoneCoordinatorScreen<?> screen) {
		mScreen = screen;
	}

	private AbstractMainCoordinatorPresenter presenter() {
		return mScreen.getPresenter();
	}

	private AlertDialog.Builder dialog(@Nullable String message) {
		return new AlertDialog.Builder(mScreen.getActivity()).setMessage(message);
	}

	/**
	 * Shows the prompt of the presenter's event, if it is one of these.
	 */
	void onPresenterEvent(@NonNull PresenterEvent event) {
		switch ((AbstractMainCoordinatorPresenter.Events) event.getType()) {
			case SHOW_EMERGENCY_MESSAGE:
				String[] texts = (String[]) event.getData();
				dialog(texts[1]).setTitle(texts[0]).setPositiveButton(R.string.tOk, null).show();
				break;
			case NO_VOIP_CONNECTION:
				// the phone offers this for a call of its own that was never answered: the last one placed
				String number = SipAddressUtils.removeDomain(SipAddressUtils.unSipify(Controllers.get().phone.getLastCalled()));
				dialog(mScreen.getString(R.string.tNoVoipConnection, number))
						.setPositiveButton(R.string.tCallWithNativePhone, (d, w) -> presenter().fallbackCallToNative(number))
						.setNegativeButton(R.string.tCancel, null)
						.show();
				break;
			case NO_AUDIO_FIX:
				showNoAudio((Bundle) event.getData());
				break;
			case PROGRESS_DIALOG_REQUIRED:
				// the calls are being ended; CALLS_DROPPED runs the pending shutdown
				dialog(mScreen.getString(R.string.tEndingCalls)).setCancelable(false)
						.setNegativeButton(R.string.tCancel, (d, w) -> presenter().resetPendingTask())
						.show();
				break;
			case PUSH_DIALOG_REQUIRED:
				dialog(mScreen.getString(R.string.tPushOnExit))
						.setPositiveButton(R.string.tExit, (d, w) -> {
							presenter().prepareShutdown();
							showPushRegistering();
						})
						.setNegativeButton(R.string.tCancel, null)
						.show();
				break;
			case PUSH_REGISTERING_DIALOG_REQUIRED:
				showPushRegistering();
				break;
			case SHOW_PUSH_NAG_DIALOG:
				showPushNag();
				break;
			case WARNING_DIALOG_AND_WIPE_ON_LOGOUT:
				dialog(mScreen.getString(R.string.tWipeOnLogoutWarning)).setTitle(R.string.tWarning)
						.setPositiveButton(R.string.tSignOut, (d, w) -> presenter().logOut())
						.setNegativeButton(R.string.tCancel, null)
						.show();
				break;
			case POWER_STATE_CHANGED:
				showChargingLogout();
				break;
			case FIRE_DATA_COLLECTION_DIALOG:
				// as the wizard's data collection page: continuing completes it
				dialog(mScreen.getString(R.string.tDataCollectionText)).setTitle(R.string.tDataCollectionTitle).setCancelable(false)
						.setPositiveButton(R.string.tContinue, (d, w) -> Controllers.get().settings.set(ESetting.DataCollectionScreenComplete, true))
						.show();
				break;
			case REQUEST_VCCS_PROMPT:
				Bundle link = (Bundle) event.getData();
				dialog(mScreen.getString(R.string.tLeaveConferenceForNew))
						.setPositiveButton(R.string.tYes, (d, w) -> presenter().tryToJoinConference(link.getString("KEY_VCCS_INTENT_ACTION"),
								link.getParcelable("KEY_VCCS_INTENT_URI"), false))
						.setNegativeButton(R.string.tNo, null)
						.show();
				break;
			case PIN_REQUIRED_DIALOG:
				EditText pin = new EditText(mScreen.getActivity());
				pin.setId(android.R.id.edit);
				pin.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
				dialog(mScreen.getString(R.string.tConferencePin)).setView(pin)
						.setPositiveButton(R.string.tJoin, (d, w) -> Controllers.get().collaboration.sendPinAuthentication(pin.getText().toString()))
						.setNegativeButton(R.string.tCancel, null)
						.show();
				break;
			case SHOW_GOOD_REVIEW_PROMPT:
				new AlertDialog.Builder(mScreen.getActivity()).setTitle(R.string.tRatingPrompt)
						.setItems(R.array.tRatingChoices, (d, which) -> rated(RATING_CHOICES[which]))
						.show();
				break;
			default:
				break;
		}
	}

	/**
	 * No audio on a call: fixing it (STUN on that network), leaving it, or undoing an earlier fix.
	 */
	private void showNoAudio(@NonNull Bundle fix) {
		INetworkObserver.ENetworkType network = (INetworkObserver.ENetworkType) fix.getSerializable("KEY_AUDIO_FIX_NETWORK");
		CallData call = Controllers.get().phone.getActiveCall();
		String callId = call == null ? "" : String.valueOf(call.getCallId());
		dialog(mScreen.getString(R.string.tNoAudioPrompt, fix.getString("KEY_AUDIO_FIX_ACCOUNT")))
				.setPositiveButton(R.string.tFixAudio, (d, w) -> {
					if (!presenter().tryToFixAudio(network)) {
						mScreen.toastLong(R.string.tAudioNotFixed);
					}
				})
				.setNegativeButton(R.string.tNo, (d, w) -> presenter().stopFixingAudio(callId, network))
				.setNeutralButton(R.string.tUndoAudioFix, (d, w) -> presenter().revertAudioFix())
				.show();
	}

	private void showPushRegistering() {
		dialog(mScreen.getString(R.string.tPushRegistering)).setCancelable(false).show();
	}

	/**
	 * Asks to turn push on for the first SIP account without it; later asks again in a day.
	 */
	private void showPushNag() {
		Account account = presenter().getPushNagAccountCandidate();
		if (account == null) {
			return;
		}
		dialog(mScreen.getString(R.string.tPushNag, account.getNickname()))
				.setPositiveButton(R.string.tTurnOn, (d, w) -> {
					AccountData.Transaction push = account.getData().getTransaction();
					push.set(EAccountSetting.UsePushNotifications, true);
					Controllers.get().accounts.updateAccount(account, push);
				})
				.setNegativeButton(R.string.tLater, (d, w) -> presenter().setPushNagState(EPushNagState.ResponseLater))
				.show();
	}

	/**
	 * The charger came or went: a scheduled logout is told, with the way to stay signed in.
	 */
	private void showChargingLogout() {
		if (mChargingLogout != null) {
			mChargingLogout.dismiss();
			mChargingLogout = null;
		}
		if (presenter().isLogoutScheduled()) {
			mChargingLogout = dialog(mScreen.getString(R.string.tLogoutWhenCharging, presenter().getLogoutTimeInterval()))
					.setPositiveButton(R.string.tOk, null)
					.setNegativeButton(R.string.tStaySignedIn, (d, w) -> presenter().cancelLogout())
					.show();
		}
	}

	/**
	 * The rating prompt's answer; rating opens the app's page in the store.
	 */
	private void rated(@NonNull GoodReviewDriver.UserAction action) {
		BriaGraph.INSTANCE.getGoodReviewDriver().handleUserAction(action);
		if (action == GoodReviewDriver.UserAction.Rated) {
			try {
				mScreen.getActivity().startActivity(new Intent(Intent.ACTION_VIEW,
						Uri.parse("market://details?id=" + mScreen.getActivity().getPackageName())));
			} catch (ActivityNotFoundException e) {
				mScreen.toastLong(R.string.tNoStoreApp);
			}
		}
	}
}
