package com.lanvino.common.controller.phone;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.lanvino.common.controller.phone.callsapi.ICallsApi;
import com.lanvino.common.network.INetworkObserver;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.util.BriaError;

import java.util.List;

/**
 * What the phone controller offers: placing, transferring and ending calls, what is going on,
 * the keypad tone and the audio devices. The account is named by its nickname; an empty or null
 * nickname means the primary account. Methods returning false or an error text leave the
 * reason in getLastError().
 */
public interface IPhoneCtrlEvents {

	enum EPhoneState {
		/** No call. */
		eIdle,
		/** At least one call, in any state. */
		eInCall
	}

	/** Places an audio call; false when it could not be placed. */
	boolean call(String number, @Nullable String accountNickname, @Nullable String displayName, @NonNull CallData.ECallType callType);

	/** Places an audio call with the calling-line prefix in front of the number. */
	boolean prefixCall(String number, @Nullable String accountNickname, @Nullable String displayName);

	/** Places a call offering video as well. */
	boolean callVideo(String number, @Nullable String accountNickname, @Nullable String displayName);

	/**
	 * A call with the calling mode the user chose (1 VoIP, 2 cellular, 100 single stage dialing,
	 * 101 click to call).
	 */
	boolean call7Params(String number, String accountNickname, String displayName, boolean offerVideo, boolean forGrab, boolean prefixCall, int callMode);

	/** Calls the account's voicemail; null when the call was placed, otherwise the error to show. */
	@Nullable
	String callVoiceMail(@Nullable String accountNickname);

	/** The account's voicemail number, "" when it has none. */
	@NonNull
	String getVoiceMailNumber(@Nullable String accountNickname);

	/** Sends the call on to the number (blind transfer) through the account's domain. */
	void transfer(int callId, String number, @Nullable String accountNickname, boolean attended);

	/** Answers the call that rings here. */
	void answer(int callId);

	/** Hangs up the call; one still ringing here is turned down (busy). The other calls go on. */
	void hangup(int callId);

	/** Hangs up every call; one still ringing here is turned down (busy). */
	void hangupAll();

	/** The reason the last call, transfer or voicemail call failed; null before any failed. */
	BriaError getLastError();

	int getCallCount();

	@NonNull
	List<CallData> getCallListCopy();

	/** The last call placed that has not ended, or null. */
	@Nullable
	CallData getActiveCall();

	@NonNull
	EPhoneState getPhoneState();

	@NonNull
	ICallsApi getCallsApi();

	/** The address of the last call placed, "sip:user@domain", "" when none. */
	@NonNull
	String getLastCalled();

	/** A number put into the dialer from elsewhere (redial, another screen), "" when none. */
	@NonNull
	String getSavedDialerNumber();

	void setSavedDialerNumber(@Nullable String number);

	/** The dialer is open to pick the transfer target of the active call. */
	boolean isAboutToTransfer();

	void setAboutToTransfer(boolean aboutToTransfer);

	/** Plays the keypad tone of a DTMF code (0-9, 10 for *, 11 for #) here. */
	void playDtmf(int dtmfCode);

	boolean callRecordingEnabled();

	boolean isPrefixCallingEnabled();

	boolean isCallbackEnabled();

	boolean isPullCallEnabled();

	boolean isPushedToCell();

	boolean isVoIPOutgoingCallAvailable();

	/** Takes the call on the cellular network over to VoIP; null when done, otherwise the error to show. */
	@Nullable
	String pushToVoIP(@Nullable String accountNickname);

	/** Calls the number with the device's own phone app: at once when callNow (and allowed), else shown in its dialer. */
	void dialNative(String number, boolean callNow);

	/** Places the native call that waited for the phone permission. */
	void dialNative();

	boolean isAddGpsHeaderEnabled();

	void connectLocationTracker();

	void disconnectLocationTracker();

	void microphonePermissionResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults);

	/** Tries to bring back the audio of calls on this network; false when there is nothing left to try. */
	boolean tryToFixAudio(@NonNull INetworkObserver.ENetworkType networkType);

	/** The user does not want the audio of this call on this network fixed. */
	void doNotFixAudio(@NonNull INetworkObserver.ENetworkType networkType, @NonNull String callId);

	void revertFixAudio();

	/** Silences the ringing of a call coming in. */
	void muteRingtone();

	@NonNull
	EPhoneAudioOutput getPhoneAudioOutput();

	boolean isWiredHeadsetOn();

	boolean isBluetoothConnected();

	boolean hasEarpiece();
}
