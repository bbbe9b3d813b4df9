/*
 * Places and follows the app's calls through the SIP stack. Outgoing calls pass through placeCall,
 * which checks the VoIP setting, the account's SIP registration and the number, then starts a
 * stack conversation and adds a CallData to mCalls. Incoming calls and state changes arrive on
 * mConversationHandler on the stack's threads and are posted to the main handler before they touch
 * mCalls. In addCall and onConversationEnded, the first call added switches the audio to
 * communication mode and publishes eInCall, and the last one removed restores normal mode and
 * publishes eIdle. Methods that fail leave a BriaError in mLastError through fail() or a stack
 * status, and callers read it right after a false or error-text return.
 */
package com.lanvino.common.controller.phone;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import com.counterpath.sdk.SipAccount;
import com.counterpath.sdk.SipConversation;
import com.counterpath.sdk.SipConversationApi;
import com.counterpath.sdk.handler.SipConversationHandler;
import com.counterpath.sdk.pb.Conversation;
import com.counterpath.sdk.pb.Conversation.ConversationEvents;
import com.lanvino.common.R;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.accounts.IAccountsCtrlActions;
import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.accounts.core.AccountData;
import com.lanvino.common.controller.accounts.core.Accounts;
import com.lanvino.common.controller.accounts.core.IAccounts;
import com.lanvino.common.controller.accounts.core.IAccountsStateObserver;
import com.lanvino.common.controller.accounts.core.registration.AbstractRegistrationManager;
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState;
import com.lanvino.common.controller.accounts.core.registration.channels.ERegistrationChannel;
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelState;
import com.lanvino.common.controller.accounts.helpers.DialPlanHelper;
import com.lanvino.common.controller.phone.callsapi.CallsApi;
import com.lanvino.common.controller.phone.callsapi.ICallsApi;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.network.INetworkObserver.ENetworkType;
import com.lanvino.common.observers.ICallStateObserver.ECallStates;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.util.BriaError;
import com.lanvino.common.util.BriaSipError;
import com.lanvino.common.util.CrashInDebug;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.SipAddressUtils;
import com.lanvino.common.util.Validator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The phone: places calls through the SIP stack's conversations of the accounts, follows them on
 * the stack's events (taken over to the main thread) and keeps the calls, the phone state and the
 * call log. Calls are placed and read on the main thread.
 */
public class PhoneController implements IPhoneCtrlEvents {

	private static final String TAG = "PhoneController";

	/** An answered call that lasted this long and ended without an error proves the call quality. */
	private static final long GOOD_CALL_MS = 30_000;
	/**
	 * Length of each keypad tone started by playDtmf, in milliseconds.
	 */
	private static final int KEYPAD_TONE_MS = 150;
	/**
	 * Minimum time between updates asked of each enabled provider in connectLocationTracker; the
	 * minimum distance passed with it is 0, so only time limits the updates.
	 */
	private static final long LOCATION_INTERVAL_MS = 60_000;
	/** SIP statuses that say the network was not reached, so the call may go out as a cellular call. */
	private static final Set<Integer> NO_CONNECTION_STATUSES = new HashSet<>(Arrays.asList(408, 503));
	/** The North American code that hides the caller's number (as CALLING_LINE_PREFIX). */
	private static final String CALLING_LINE_PREFIX = "*67";
	/** Calling modes offered by Genband accounts (as FriendUtils.MOBILE_DATA_CLIENT_MODE_USE_*). */
	private static final int CALL_MODE_VOIP = 1;
	/**
	 * In call7Params this mode hands the number to the device's phone app instead of the stack.
	 */
	private static final int CALL_MODE_CELLULAR = 2;

	/**
	 * Reaches the settings and accounts controllers and the phone observers; settings and accounts
	 * are looked up through it on each use, not cached here.
	 */
	private final PhoneControllerProxy mProxy;
	private final Context mContext;
	/**
	 * Main-looper handler; every stack callback posts its work here, so mCalls and the CallData
	 * objects change only on the main thread.
	 */
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());
	private final CallsApi mCallsApi;
	/**
	 * Calls in the order they were added, so the last entry is what getActiveCall() returns.
	 * Copy-on-write, so a loop over it works on a snapshot and a removal during the loop does not
	 * throw.
	 */
	private final List<CallData> mCalls = new CopyOnWriteArrayList<>();
	/** The stack's call APIs this phone hears, with the account of each (added from the registration's threads too). */
	private final Map<SipConversationApi, Account> mWatchedApis = Collections.synchronizedMap(new IdentityHashMap<>());
	/** The account settings switched on to bring the audio back, to switch off on revert. */
	private final Map<Account, EAccountSetting> mAudioFixes = new IdentityHashMap<>();
	/**
	 * Network types for which the user declined the audio fix; tryToFixAudio returns false for
	 * them, and nothing here removes an entry.
	 */
	private final Set<ENetworkType> mAudioFixDeclined = EnumSet.noneOf(ENetworkType.class);

	/**
	 * Volatile, so a getLastError() from any thread sees the latest write.
	 */
	private volatile BriaError mLastError;
	/**
	 * Remote URI of the last call started; set before the conversation starts and kept after it
	 * ends.
	 */
	private String mLastCalled = "";
	private String mSavedDialerNumber = "";
	/**
	 * Cleared when the last call ends, so the dialer does not stay in transfer mode without a
	 * call.
	 */
	private boolean mAboutToTransfer;
	/**
	 * A number kept while the CALL_PHONE permission is missing; dialNative() places it later, and
	 * any dialNative that goes through clears it.
	 */
	@Nullable
	private String mPendingNativeNumber;
	/**
	 * Created on the first valid playDtmf and released in destroy().
	 */
	@Nullable
	private ToneGenerator mToneGenerator;
	/**
	 * Null until connectLocationTracker and after disconnectLocationTracker; placeCall adds the
	 * Geolocation header only while it is set.
	 */
	@Nullable
	private Location mLocation;
	/** The accounts heard since the controllers are ready. */
	@Nullable
	private IAccounts mAccounts;

	/**
	 * The calls API is built here, so it exists before any call; incoming calls are only heard for
	 * APIs that watch() has seen, which needs start() or a placed call.
	 */
	public PhoneController(@NonNull PhoneControllerProxy proxy) {
		mProxy = proxy;
		mContext = proxy.getContext();
		mCallsApi = new CallsApi(mContext, this);
	}

	/**
	 * A call to open the device's phone app with the number: calling at once (this needs the
	 * CALL_PHONE permission), or only showing the number in its dialer.
	 */
	public static void directCallToNativeDialer(@NonNull Context context, @NonNull String number, boolean callNow) {
		// ACTION_CALL dials at once and needs CALL_PHONE, while ACTION_DIAL only fills in the
		// dialer. fromParts encodes the number, so a character such as '#' is not read as a URI
		// fragment.
		Intent intent = new Intent(callNow ? Intent.ACTION_CALL : Intent.ACTION_DIAL, Uri.fromParts("tel", number, null));
		// NEW_TASK lets a context that is not an activity, such as the application context, start
		// the phone app.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Log.e(TAG, "No phone app for " + intent.getAction(), e);
		}
	}

	// ------------------------------------------------------------------------
	// PLACING CALLS
	// ------------------------------------------------------------------------

	@Override
	public boolean call(String number, @Nullable String accountNickname, @Nullable String displayName, @NonNull CallData.ECallType callType) {
		// Audio only: video is false.
		return placeCall(number, accountNickname, displayName, callType, false);
	}

	/** The calling-line prefix hides this caller's number from the far end. */
	@Override
	public boolean prefixCall(String number, @Nullable String accountNickname, @Nullable String displayName) {
		// An empty or null number is passed on unchanged, so the prefix is never dialled alone;
		// e.g. "5551234" reaches placeCall as "*675551234".
		return placeCall(TextUtils.isEmpty(number) ? number : CALLING_LINE_PREFIX + number, accountNickname, displayName, CallData.ECallType.Generic, false);
	}

	@Override
	public boolean callVideo(String number, @Nullable String accountNickname, @Nullable String displayName) {
		return placeCall(number, accountNickname, displayName, CallData.ECallType.Generic, true);
	}

	/**
	 * VoIP goes through the SIP stack and cellular through the device's phone app; single stage
	 * dialing and click to call need the Genband server's call services, which this phone does not
	 * reach, so they fail.
	 */
	@Override
	public boolean call7Params(String number, String accountNickname, String displayName, boolean offerVideo, boolean forGrab, boolean prefixCall, int callMode) {
		// The prefix is added before the mode is chosen, so it reaches the stack and the phone app
		// alike.
		String dialed = prefixCall && !TextUtils.isEmpty(number) ? CALLING_LINE_PREFIX + number : number;
		// Same path as call() and callVideo(), with video taken from offerVideo; forGrab is not
		// read.
		if (callMode == CALL_MODE_VOIP) {
			return placeCall(dialed, accountNickname, displayName, CallData.ECallType.Generic, offerVideo);
		}
		// An empty number in cellular mode falls through to the failure instead of opening the
		// phone app with nothing. True is returned even when dialNative only stores the number to
		// wait for the permission.
		if (callMode == CALL_MODE_CELLULAR && !TextUtils.isEmpty(dialed)) {
			dialNative(dialed, true);
			return true;
		}
		// Reached for single stage dialing, click to call and any other mode value.
		Log.w(TAG, "call7Params: calling mode " + callMode + " is not available");
		return fail(R.string.tErrorOnCall);
	}

	@Nullable
	@Override
	public String callVoiceMail(@Nullable String accountNickname) {
		// An unknown account or one with no voicemail number gives "" here.
		String number = getVoiceMailNumber(accountNickname);
		if (TextUtils.isEmpty(number)) {
			// fail() always sets mLastError, so the description read next is never null.
			fail(R.string.msgVMNumberNotPresent);
			return mLastError.getDescription();
		}
		// placeCall returns false only through fail(), so mLastError is set whenever the
		// description is read here.
		return call(number, accountNickname, mContext.getString(R.string.tVoiceMail), CallData.ECallType.Generic) ? null : mLastError.getDescription();
	}

	@NonNull
	@Override
	public String getVoiceMailNumber(@Nullable String accountNickname) {
		// A null setting and a missing account both end as "".
		Account account = findAccount(accountNickname);
		String number = account == null ? null : account.getStr(EAccountSetting.VMNumber);
		return number == null ? "" : number;
	}

	/**
	 * Checks the account and the number, then starts the conversation. The number may be a phone
	 * number (separators are dropped), a user name or "user@domain"; without a domain the
	 * account's is used.
	 */
	private boolean placeCall(@Nullable String number, @Nullable String accountNickname, @Nullable String displayName,
							  @NonNull CallData.ECallType callType, boolean video) {
		// Checked first, so with VoIP calls off neither the account nor the number is looked at.
		if (!getSettings().getBool(ESetting.AllowVoipCalls)) {
			return fail(R.string.tErrorOnCall);
		}
		Account account = findAccount(accountNickname);
		// A missing account, an unknown nickname and an account whose SIP channel is not
		// Registered all give null and the same message.
		SipAccount sdkAccount = getRegisteredSdkAccount(account);
		if (sdkAccount == null) {
			return fail(R.string.tNoActiveSipAccount);
		}
		// Separators are dropped first, then unSipify takes off the SIP scheme; what is left must
		// be a valid phone number or user name.
		String address = SipAddressUtils.unSipify(Validator.getSanitizedPhoneNumber(number));
		if (TextUtils.isEmpty(address) || !(Validator.isValidPhoneNumber(address) || Validator.isValidUserName(address))) {
			return fail(R.string.tInvalidNumberDialed);
		}
		// The dial plan is applied to the user part only, after the domain is split off; e.g.
		// "user1@host" keeps domain "host", while "5551234" has none and takes the account's
		// Domain setting.
		String dialed = SipAddressUtils.removeDomain(address);
		String user = DialPlanHelper.applyDialPlan(dialed, account);
		String domain = SipAddressUtils.getDomain(address);
		if (domain.isEmpty()) {
			domain = account.getStr(EAccountSetting.Domain);
		}

		// Watched before the conversation is created, so the stack's events for it reach
		// mConversationHandler from the start.
		SipConversationApi api = SipConversationApi.get(sdkAccount);
		watch(api, account);
		SipConversation conversation = api.newConversation();
		// The CallData exists before start() so its remote URI can name the participant and be
		// kept as the last called address.
		CallData call = new CallData(conversation, 0, callType, account.getNickname(), account.getId(), user, dialed,
				domain, displayName, video);
		// Compared with the number as typed, before the dial plan, so a call to the account's
		// VMNumber is marked voicemail whatever the plan turns it into.
		call.setVoiceMail(dialed.equals(account.getStr(EAccountSetting.VMNumber)));
		conversation.addParticipant(call.getRemoteUri());
		conversation.setVideoEnabled(video);
		if (isAddGpsHeaderEnabled() && mLocation != null) {
			// Six decimals with Locale.US keep a dot as decimal separator in any device locale;
			// e.g. latitude 48.1234567 and longitude 11.5 give "<geo:48.123457,11.500000>".
			conversation.addHeader("Geolocation", String.format(Locale.US, "<geo:%.6f,%.6f>", mLocation.getLatitude(), mLocation.getLongitude()));
		}
		Log.i(TAG, "Calling " + call);

		// mLastError is cleared only once a call actually goes out, so the reason of an earlier
		// failure stays readable until then.
		mLastCalled = call.getRemoteUri();
		mLastError = null;
		conversation.start();
		// Added after start(); with calls placed on the main thread, a stack event for this
		// conversation is posted behind this method and finds the call in mCalls.
		addCall(call);
		return true;
	}

	/** A call placed or arriving: the first one takes the audio and puts the phone in a call. */
	private void addCall(@NonNull CallData call) {
		// firstCall is read before the add. The audio mode is switched before fireNewCall, so
		// listeners already see communication mode, and eInCall goes out after them.
		boolean firstCall = mCalls.isEmpty();
		mCalls.add(call);
		if (firstCall) {
			AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
			audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
		}
		mCallsApi.fireNewCall(call);
		if (firstCall) {
			publishPhoneState(EPhoneState.eInCall);
		}
	}

	/** Hears the calls of the account's stack API, once. */
	private void watch(@NonNull SipConversationApi api, @NonNull Account account) {
		// put returns the previous account, so the handler is added only the first time an API is
		// seen; a later put just records the account again. Keys are compared by identity, not
		// equals.
		if (mWatchedApis.put(api, account) == null) {
			api.addHandler(mConversationHandler);
		}
	}

	@Override
	public void transfer(int callId, String number, @Nullable String accountNickname, boolean attended) {
		CallData call = findCall(callId);
		// With no nickname given, the call's own account is used, so the target takes the domain
		// the call belongs to.
		Account account = findAccount(TextUtils.isEmpty(accountNickname) && call != null ? call.getAccountNickname() : accountNickname);
		String address = SipAddressUtils.unSipify(Validator.getSanitizedPhoneNumber(number));
		// Any missing piece gives the same transfer error, and nothing is sent to the stack.
		if (call == null || !call.isTransferPossible() || account == null || TextUtils.isEmpty(address)) {
			fail(R.string.msgTransferError);
			return;
		}
		// The full target address is built from the number and the account's Domain setting.
		String target = SipAddressUtils.getAddress(address, account.getStr(EAccountSetting.Domain), true);
		Log.i(TAG, "Transferring " + call + " to " + target + (attended ? " (asked attended, sent blind)" : ""));
		// The call is marked transferring and listeners are told before the far end answers;
		// onTransferResponse then ends the call or clears the mark.
		call.setTransferring(true);
		call.setForwardTo(target);
		call.getConversation().transfer(target);
		mCallsApi.fireCallUpdated(call);
	}

	@Override
	public void answer(int callId) {
		CallData call = findCall(callId);
		// Only a ringing incoming call is accepted, so a repeated answer or one for an outgoing
		// call does nothing.
		if (call != null && call.getCallState() == ECallStates.STATE_INCOMING) {
			Log.i(TAG, "Answering " + call);
			call.getConversation().accept();
		}
	}

	@Override
	public void hangup(int callId) {
		CallData call = findCall(callId);
		if (call == null) {
			return;
		}
		// Every call not yet connected, outgoing or incoming, is marked cancelled before the stack
		// ends it, so the ended event that follows sees the flag.
		if (call.getCallState() != ECallStates.STATE_CONNECTED) {
			call.setCallCancelled(true);
		}
		// A ringing incoming call is refused as busy, every other state is ended; the call leaves
		// mCalls only when the stack's ended event arrives.
		if (call.getCallState() == ECallStates.STATE_INCOMING) {
			call.getConversation().reject(486);
		} else {
			call.getConversation().end();
		}
	}

	@Override
	public void hangupAll() {
		// Works on a snapshot of mCalls, so removals by ended events cannot disturb the loop.
		for (CallData call : mCalls) {
			hangup(call.getCallId());
		}
	}

	@Nullable
	@Override
	public String pushToVoIP(@Nullable String accountNickname) {
		Account account = findAccount(accountNickname);
		// The account's hand-off number is dialled as an ordinary VoIP call on that account; an
		// unknown account or an empty hand-off number fails with the generic call error.
		String handOff = account == null ? "" : account.getStr(EAccountSetting.HandOffNumber);
		if (TextUtils.isEmpty(handOff)) {
			fail(R.string.tErrorOnCall);
			return mLastError.getDescription();
		}
		return call(handOff, account.getNickname(), null, CallData.ECallType.Generic) ? null : mLastError.getDescription();
	}

	@Override
	public void dialNative(String number, boolean callNow) {
		// Without CALL_PHONE an immediate call waits in mPendingNativeNumber for dialNative(); a
		// dial-only request needs no permission and goes straight to the phone app.
		if (callNow && ContextCompat.checkSelfPermission(mContext, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
			mPendingNativeNumber = number;
			return;
		}
		mPendingNativeNumber = null;
		directCallToNativeDialer(mContext, number, callNow);
	}

	@Override
	public void dialNative() {
		// Retries as an immediate call; if the permission is still missing, the number is only
		// stored again.
		if (mPendingNativeNumber != null) {
			dialNative(mPendingNativeNumber, true);
		}
	}

	// ------------------------------------------------------------------------
	// STACK EVENTS (SDK thread, handled on the main thread)
	// ------------------------------------------------------------------------

	private final SipConversationHandler mConversationHandler = new SipConversationHandler.SipConversationHandlerAdapter() {
		/** A call arriving on an account: it rings here and the call UI is told of it. */
		@Override
		public void onNewConversation(SipConversation conversation, ConversationEvents.NewConversationEvent e) {
			// Outgoing conversations are already in mCalls through placeCall, so only incoming
			// ones create a CallData here.
			if (e.getConversationType() != Conversation.ConversationType_Incoming) {
				return;
			}
			// Posted because this runs on the stack's thread; the account is the one watch()
			// recorded for the conversation's API.
			mMainHandler.post(() -> {
				Account account = mWatchedApis.get(conversation.getApi());
				String address = SipAddressUtils.unSipify(e.getRemoteAddress());
				String user = SipAddressUtils.removeDomain(address);
				CallData call = new CallData(conversation, 1, CallData.ECallType.Generic, account.getNickname(), account.getId(), user, user,
						SipAddressUtils.getDomain(address), null, false);
				Log.i(TAG, "Incoming " + call);
				addCall(call);
			});
		}

		@Override
		public void onConversationStateChanged(SipConversation conversation, ConversationEvents.ConversationStateChangedEvent e) {
			mMainHandler.post(() -> {
				// The conversation handle is matched against getCallId(); events for conversations
				// not in mCalls, such as ones already ended, are dropped.
				CallData call = findCall(conversation.handle());
				if (call == null) {
					return;
				}
				// Only remote ringing (early) and connected change the state; any other state
				// returns without telling listeners.
				switch (e.getConversationState()) {
					case Conversation.ConversationState_RemoteRinging:
						call.setCallState(ECallStates.STATE_EARLY);
						break;
					case Conversation.ConversationState_Connected:
						call.setCallState(ECallStates.STATE_CONNECTED);
						break;
					default:
						return;
				}
				// The remote display name is replaced only when the event carries one.
				if (!TextUtils.isEmpty(e.getRemoteDisplayName())) {
					call.setRemoteSipDisplayName(e.getRemoteDisplayName());
				}
				mCallsApi.fireCallUpdated(call);
			});
		}

		@Override
		public void onConversationEnded(SipConversation conversation, ConversationEvents.ConversationEndedEvent e) {
			mMainHandler.post(() -> {
				CallData call = findCall(conversation.handle());
				if (call == null) {
					return;
				}
				// An answer timestamp above zero means the call was answered; it is read before
				// the state is set to disconnected.
				boolean answered = call.getCallAnswerTimestamp() > 0;
				call.setStatusCode(e.getSipResponseCode());
				call.setCallState(ECallStates.STATE_DISCONNECTED);
				// Removed before listeners are told, so getCallCount() and getActiveCall() during
				// fireCallEnded no longer count it.
				mCalls.remove(call);
				Log.i(TAG, "Ended " + call + ": " + e.getSipResponseCode() + " " + e.getSipResponseText());

				// Any end reason other than a hang-up on either side counts as failed and becomes
				// the last error with the stack's status code and text.
				boolean failed = e.getEndReason() != Conversation.ConversationEndReason_UserTerminatedLocally
						&& e.getEndReason() != Conversation.ConversationEndReason_UserTerminatedRemotely;
				if (failed) {
					mLastError = new BriaSipError(e.getSipResponseCode(), e.getSipResponseText());
					// The native fallback is offered only for calls never answered that ended with
					// a no-connection status, and only when the feature setting is on; observers
					// get the call id as text.
					if (!answered && NO_CONNECTION_STATUSES.contains(e.getSipResponseCode()) && getSettings().getBool(ESetting.FeatureNativeDialerFallback)) {
						String callId = String.valueOf(call.getCallId());
						mProxy.notifyPhoneObservers(o -> o.onFallbackCallToNative(callId));
					}
				}
				if (answered) {
					// Worked: answered at 10,000 ms and disconnected at 40,000 ms gives 30,000,
					// which meets GOOD_CALL_MS and publishes Proven, while 29,999 would publish
					// NotProven. Unanswered calls publish nothing.
					boolean good = !failed && call.getCallDisconnectTimestamp() - call.getCallAnswerTimestamp() >= GOOD_CALL_MS;
					GoodCallQualityProvenObservable.INSTANCE.publishValue(good
							? GoodCallQualityProvenObservable.CallQuality.Proven : GoodCallQualityProvenObservable.CallQuality.NotProven);
				}
				logCall(call);
				mCallsApi.fireCallEnded(call);
				// Mirrors addCall: only when the last call has ended does the audio go back to
				// normal, transfer mode end and eIdle go out.
				if (mCalls.isEmpty()) {
					AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
					audioManager.setMode(AudioManager.MODE_NORMAL);
					mAboutToTransfer = false;
					publishPhoneState(EPhoneState.eIdle);
				}
			});
		}

		/** The far end took the transfer: this side leaves the call. Otherwise the call stays. */
		@Override
		public void onTransferResponse(SipConversation conversation, ConversationEvents.TransferResponseEvent e) {
			mMainHandler.post(() -> {
				CallData call = findCall(conversation.handle());
				if (call == null) {
					return;
				}
				// Integer division gives the status class: 202 / 100 is 2, so any 2xx ends this
				// side, while e.g. 603 gives 6 and keeps the call, clears transferring and records
				// a transfer error.
				if (e.getSipResponseCode() / 100 == 2) {
					// Ending here leads to onConversationEnded, which removes, logs and reports
					// the call as for any other end.
					conversation.end();
				} else {
					call.setTransferring(false);
					mLastError = new BriaSipError(e.getSipResponseCode(), mContext.getString(R.string.msgTransferError));
					mCallsApi.fireCallUpdated(call);
				}
			});
		}
	};

	private void logCall(@NonNull CallData call) {
		try {
			// The entry is written asynchronously; a RuntimeException while building it, or an
			// error from the write, goes to CrashInDebug and does not stop the ended-call
			// handling.
			BriaGraph.INSTANCE.getCallLogApi().put(new CallLogHelper(mContext, Controllers.get()).generateCallLogEntity(call))
					.subscribe(ids -> Log.d(TAG, "Call logged " + ids), t -> CrashInDebug.with(TAG, t));
		} catch (RuntimeException e) {
			CrashInDebug.with(TAG, e);
		}
	}

	private void publishPhoneState(@NonNull EPhoneState state) {
		// Each change goes both to the Rx observable and to the phone observers.
		PhoneStateRxObservable.INSTANCE.publishValue(state);
		mProxy.notifyPhoneObservers(o -> o.onPhoneStateChanged(state));
	}

	// ------------------------------------------------------------------------
	// STATE
	// ------------------------------------------------------------------------

	@Override
	public BriaError getLastError() {
		return mLastError;
	}

	@Override
	public int getCallCount() {
		return mCalls.size();
	}

	@NonNull
	@Override
	public List<CallData> getCallListCopy() {
		// A new list each time, so callers can keep or change it without touching mCalls.
		return new ArrayList<>(mCalls);
	}

	@Nullable
	@Override
	public CallData getActiveCall() {
		List<CallData> calls = getCallListCopy();
		// The most recently added call, whether placed here or incoming.
		return calls.isEmpty() ? null : calls.get(calls.size() - 1);
	}

	@NonNull
	@Override
	public EPhoneState getPhoneState() {
		// Derived from mCalls rather than stored.
		return mCalls.isEmpty() ? EPhoneState.eIdle : EPhoneState.eInCall;
	}

	@NonNull
	@Override
	public ICallsApi getCallsApi() {
		return mCallsApi;
	}

	@NonNull
	@Override
	public String getLastCalled() {
		return mLastCalled;
	}

	@NonNull
	@Override
	public String getSavedDialerNumber() {
		return mSavedDialerNumber;
	}

	@Override
	public void setSavedDialerNumber(@Nullable String number) {
		// Null is kept as "" so the getter never returns null.
		mSavedDialerNumber = number == null ? "" : number;
	}

	@Override
	public boolean isAboutToTransfer() {
		return mAboutToTransfer;
	}

	@Override
	public void setAboutToTransfer(boolean aboutToTransfer) {
		mAboutToTransfer = aboutToTransfer;
	}

	@Override
	public boolean callRecordingEnabled() {
		return getSettings().getBool(ESetting.CallRecordingEnabled);
	}

	@Override
	public boolean isPrefixCallingEnabled() {
		// Both the brand feature and the user's own setting must be on.
		return getSettings().getBool(ESetting.FeatureCustomPrefixCalling) && getSettings().getBool(ESetting.CustomPrefixCallingEnabled);
	}

	/** No brand or account setting offers a callback service. */
	@Override
	public boolean isCallbackEnabled() {
		return false;
	}

	/** A call is pulled over from another device through the hand-off number, so only when none is going on here. */
	@Override
	public boolean isPullCallEnabled() {
		// Also needs VoIP calls allowed and a registered primary account.
		return mCalls.isEmpty() && isVoIPOutgoingCallAvailable();
	}

	/** This phone never hands a call over to the cellular network. */
	@Override
	public boolean isPushedToCell() {
		return false;
	}

	@Override
	public boolean isVoIPOutgoingCallAvailable() {
		// Only the primary account is checked, not the other accounts.
		return getSettings().getBool(ESetting.AllowVoipCalls) && getRegisteredSdkAccount(findAccount(null)) != null;
	}

	// ------------------------------------------------------------------------
	// KEYPAD, AUDIO, LOCATION
	// ------------------------------------------------------------------------

	@Override
	public void playDtmf(int dtmfCode) {
		// ToneGenerator's DTMF constants are the codes themselves: 0 to 9 are digits, 10 is
		// TONE_DTMF_S (*) and 11 TONE_DTMF_P (#); anything outside 0 to 11 is ignored.
		if (dtmfCode < ToneGenerator.TONE_DTMF_0 || dtmfCode > ToneGenerator.TONE_DTMF_P) {
			return;
		}
		if (mToneGenerator == null) {
			try {
				// Half volume on the DTMF stream. Creation throws when the audio system cannot
				// give a generator; then no tone plays and the next key press tries again.
				mToneGenerator = new ToneGenerator(AudioManager.STREAM_DTMF, ToneGenerator.MAX_VOLUME / 2);
			} catch (RuntimeException e) {
				Log.w(TAG, "No tone generator", e);
				return;
			}
		}
		// The tone stops by itself after KEYPAD_TONE_MS.
		mToneGenerator.startTone(dtmfCode, KEYPAD_TONE_MS);
	}

	@NonNull
	@Override
	public EPhoneAudioOutput getPhoneAudioOutput() {
		return mCallsApi.getAudioOutput();
	}

	@Override
	public boolean isWiredHeadsetOn() {
		return getAudioManager().isWiredHeadsetOn();
	}

	@Override
	public boolean isBluetoothConnected() {
		// Either a SCO (call audio) or an A2DP link counts as connected.
		return getAudioManager().isBluetoothScoOn() || getAudioManager().isBluetoothA2dpOn();
	}

	/** Phones (devices with telephony) have an earpiece. */
	@Override
	public boolean hasEarpiece() {
		return BriaGraph.INSTANCE.getDeviceFeatures().getHasTelephony();
	}

	/** With the microphone allowed now, the calls' microphone goes live. */
	@Override
	public void microphonePermissionResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		// Runs to the shorter of the two arrays; the request code is not read.
		for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
			// Acted on only while a call is going on.
			if (Manifest.permission.RECORD_AUDIO.equals(permissions[i]) && grantResults[i] == PackageManager.PERMISSION_GRANTED && !mCalls.isEmpty()) {
				mCallsApi.setMicMuteState(1);
			}
		}
	}

	/** An incoming call plays no ringtone here, so there is none to silence. */
	@Override
	public void muteRingtone() {
		Log.d(TAG, "muteRingtone: nothing rings");
	}

	/**
	 * The fix is STUN on that network for the accounts of the calls, so the far end learns this
	 * side's public address; there is nothing to try once they all use it or the user declined.
	 */
	@Override
	public boolean tryToFixAudio(@NonNull ENetworkType networkType) {
		// MOBILE uses the mobile STUN setting, NONE has none, and every other network type uses
		// the Wi-Fi one.
		EAccountSetting stun = networkType == ENetworkType.MOBILE ? EAccountSetting.UseStunMobile
				: networkType == ENetworkType.NONE ? null : EAccountSetting.UseStunWifi;
		if (stun == null || mAudioFixDeclined.contains(networkType)) {
			return false;
		}
		boolean fixed = false;
		// Each account of a current call without STUN gets it switched on and remembered in
		// mAudioFixes; accounts already using it are left out, so false means nothing changed.
		for (CallData call : mCalls) {
			Account account = findAccount(call.getAccountNickname());
			if (account != null && !account.getBool(stun)) {
				setAccountBool(account, stun, true);
				mAudioFixes.put(account, stun);
				fixed = true;
			}
		}
		return fixed;
	}

	@Override
	public void doNotFixAudio(@NonNull ENetworkType networkType, @NonNull String callId) {
		Log.i(TAG, "Audio of call " + callId + " is not to be fixed on " + networkType);
		mAudioFixDeclined.add(networkType);
	}

	@Override
	public void revertFixAudio() {
		// Switches off only what tryToFixAudio switched on, then forgets it so a second revert
		// does nothing.
		for (Map.Entry<Account, EAccountSetting> fix : mAudioFixes.entrySet()) {
			setAccountBool(fix.getKey(), fix.getValue(), false);
		}
		mAudioFixes.clear();
	}

	@Override
	public boolean isAddGpsHeaderEnabled() {
		return getSettings().getBool(ESetting.FeatureAddGpsSipHeader);
	}

	/** Follows the device's location (when allowed) to put it in the calls' Geolocation header. */
	@Override
	public void connectLocationTracker() {
		LocationManager locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
		// Both the location service and the fine location permission are needed; otherwise nothing
		// is followed.
		if (locationManager == null || ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			Log.w(TAG, "connectLocationTracker: location not allowed");
			return;
		}
		// Starts from the network provider's last fix, so a call placed before the first update
		// can already carry a location.
		mLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		// Updates from every enabled provider arrive on the main looper, so mLocation is written
		// on the thread where placeCall reads it.
		for (String provider : locationManager.getProviders(true)) {
			locationManager.requestLocationUpdates(provider, LOCATION_INTERVAL_MS, 0, mLocationListener, Looper.getMainLooper());
		}
	}

	@Override
	public void disconnectLocationTracker() {
		LocationManager locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
		if (locationManager != null) {
			locationManager.removeUpdates(mLocationListener);
		}
		// Cleared, so calls placed after this carry no Geolocation header.
		mLocation = null;
	}

	private final LocationListener mLocationListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			mLocation = location;
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}
	};

	// ------------------------------------------------------------------------
	// LIFECYCLE AND HELPERS
	// ------------------------------------------------------------------------

	/** Hears the calls of each account's SIP channel from its first state on, so that calls to it arrive once it registers. */
	void start() {
		// Kept so destroy() can detach the same observer.
		mAccounts = Accounts.get(mContext);
		mAccounts.attachStateObserver(mAccountsStateObserver);
	}

	private final IAccountsStateObserver mAccountsStateObserver = new IAccountsStateObserver() {
		@Override
		public void onStateChanged(@NonNull Account account, @NonNull ERegistrationState state) {
		}

		@Override
		public void onChannelStateChanged(@NonNull Account account, @NonNull AbstractRegistrationManager.RegistrationChannelId channelId,
										  @NonNull IRegistrationChannelState state) {
			SipAccount sdkAccount = account.getSdkSipAccount();
			// Only the SIP channel matters, and only once the account has a stack account; watch()
			// adds the handler on the first of these changes.
			if (channelId.getChannel() == ERegistrationChannel.Sip && sdkAccount != null) {
				watch(SipConversationApi.get(sdkAccount), account);
			}
		}
	};

	/** Ends the calls and lets go of the stack and the devices. */
	void destroy() {
		// Null when start() never ran.
		if (mAccounts != null) {
			mAccounts.detachStateObserver(mAccountsStateObserver);
		}
		// Calls are hung up while the handler is still attached; once it is removed below their
		// ended events are no longer heard, so the list and audio mode are reset by hand
		// afterwards.
		hangupAll();
		// Iterating a synchronized map's key set needs the map's own lock, as channel changes can
		// add APIs from other threads.
		synchronized (mWatchedApis) {
			for (SipConversationApi api : mWatchedApis.keySet()) {
				api.removeHandler(mConversationHandler);
			}
			mWatchedApis.clear();
		}
		if (!mCalls.isEmpty()) {
			mCalls.clear();
			getAudioManager().setMode(AudioManager.MODE_NORMAL);
		}
		disconnectLocationTracker();
		if (mToneGenerator != null) {
			mToneGenerator.release();
			mToneGenerator = null;
		}
	}

	/** Records the reason of a failure for getLastError(); always false. */
	private boolean fail(@StringRes int message) {
		// The message is resolved now, so getDescription gives the localized text.
		mLastError = new BriaError(message, mContext.getString(message));
		Log.w(TAG, "Call failed: " + mLastError.getDescription());
		return false;
	}

	@Nullable
	private CallData findCall(int callId) {
		for (CallData call : mCalls) {
			if (call.getCallId() == callId) {
				return call;
			}
		}
		return null;
	}

	@Nullable
	private Account findAccount(@Nullable String nickname) {
		IAccountsCtrlActions accounts = mProxy.getController().getAccountsCtrl().getEvents();
		// An empty or null nickname means the primary account.
		return TextUtils.isEmpty(nickname) ? accounts.getPrimaryAccount() : accounts.getAccountByNickname(nickname);
	}

	/** The stack's account behind an account registered on SIP, or null. */
	@Nullable
	private static SipAccount getRegisteredSdkAccount(@Nullable Account account) {
		// A missing account or any SIP channel state other than Registered gives null.
		if (account == null || account.getChannelState(ERegistrationChannel.Sip).getState() != ERegistrationState.Registered) {
			return null;
		}
		return account.getSdkSipAccount();
	}

	private void setAccountBool(@NonNull Account account, @NonNull EAccountSetting setting, boolean value) {
		// The change goes through a transaction of the account's data and is saved by the accounts
		// controller's updateAccount.
		AccountData.Transaction transaction = account.getData().getTransaction();
		transaction.set(setting, value);
		mProxy.getController().getAccountsCtrl().getEvents().updateAccount(account, transaction);
	}

	@NonNull
	private ISettingsCtrlActions getSettings() {
		return mProxy.getController().getSettingsCtrl().getEvents();
	}

	@NonNull
	private AudioManager getAudioManager() {
		return (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
	}
}
