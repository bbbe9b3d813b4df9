/*
 * Serves ICallsApi by reading the calls from IPhoneCtrlEvents on each query and wrapping each one
 * in a fresh CallInfo. The microphone and the audio route are read from and written to
 * AudioManager. Their states are passed around as the small int codes below: 1/2 for the mic and
 * 3–6 for outputs. The controller turns call events into listener callbacks through the fire*
 * methods. When fireCallEnded finds no active call left, it also resets the route, the speaker and
 * the mute. mOutput holds the output last chosen through setOutputDevice until that reset.
 */
package com.lanvino.common.controller.phone.callsapi;

import android.content.Context;
import android.media.AudioManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.lanvino.common.controller.phone.EPhoneAudioOutput;
import com.lanvino.common.controller.phone.IPhoneCtrlEvents;
import com.lanvino.common.controller.phone.callsapi.media.MediaInfoChanges;
import com.lanvino.common.controller.phone.utils.AudioOutputHelper;
import com.lanvino.common.observers.ICallStateObserver;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.SyncObservableDelegate;

import java.util.Set;

/**
 * The calls API over the phone controller: the calls come from the controller, the audio route
 * and the microphone are the device's (AudioManager). The controller tells it about the calls
 * through the fire* methods, on the main thread.
 */
public class CallsApi implements ICallsApi {

	private static final String TAG = "CallsApi";

	/**
	 * These codes are converted to and from EPhoneAudioOutput only in toMediaInfo and
	 * fromMediaInfo, and they are the values carried under MEDIA_OUTPUT.
	 */
	private static final int OUTPUT_BLUETOOTH = 3;
	private static final int OUTPUT_SPEAKER = 4;
	private static final int OUTPUT_EARPIECE = 5;
	private static final int OUTPUT_HEADSET = 6;
	/**
	 * setMicMuteState mutes only for MIC_MUTED, so any other int passed in, such as 0 or 1,
	 * unmutes.
	 */
	private static final int MIC_LIVE = 1;
	private static final int MIC_MUTED = 2;

	private final Context mContext;
	private final IPhoneCtrlEvents mPhone;
	private final AudioManager mAudioManager;
	private final SyncObservableDelegate<ICallsApiListener> mListeners = new SyncObservableDelegate<>();
	/**
	 * Only setOutputDevice and fireCallEnded write this field. getOutputDevice does not read it
	 * and asks AudioOutputHelper instead.
	 */
	private EPhoneAudioOutput mOutput = EPhoneAudioOutput.eDefault;

	public CallsApi(@NonNull Context context, @NonNull IPhoneCtrlEvents phone) {
		mContext = context;
		mPhone = phone;
		mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
	}

	@Override
	public void addListener(ICallsApiListener listener) {
		mListeners.attachWeakObserver(listener);
	}

	@Override
	public void removeListener(ICallsApiListener listener) {
		mListeners.detachObserver(listener);
	}

	@Nullable
	@Override
	public CallInfo getActiveCall() {
		CallData call = mPhone.getActiveCall();
		return call == null ? null : new CallInfo(call);
	}

	@Nullable
	@Override
	public CallInfo getMostImportantCall() {
		// A ringing call beats the active one. If several are ringing, the first in the
		// controller's list copy is returned.
		for (CallData call : mPhone.getCallListCopy()) {
			if (call.getCallState() == ICallStateObserver.ECallStates.STATE_INCOMING) {
				return new CallInfo(call);
			}
		}
		return getActiveCall();
	}

	@Override
	public void setMicMuteState(int state) {
		mAudioManager.setMicrophoneMute(state == MIC_MUTED);
		// The event carries the state read back from AudioManager, not the requested int.
		fireMediaInfoChanged(new MediaInfoChanges().put(MediaInfoChanges.MEDIA_INPUT, getMicMuteState()));
	}

	@Override
	public int getMicMuteState() {
		return mAudioManager.isMicrophoneMute() ? MIC_MUTED : MIC_LIVE;
	}

	@Override
	public int[] getAvailableOutputDevices() {
		// The array follows the iteration order of the helper's set. Any output with no code of
		// its own becomes 4 through toMediaInfo's default.
		Set<AudioOutputHelper.AudioOutputInfo> devices = AudioOutputHelper.getAvailableDevices(mContext, mPhone);
		int[] result = new int[devices.size()];
		int i = 0;
		for (AudioOutputHelper.AudioOutputInfo device : devices) {
			result[i++] = toMediaInfo(device.device);
		}
		return result;
	}

	@Override
	public int getOutputDevice() {
		EPhoneAudioOutput active = AudioOutputHelper.getActiveDevice(AudioOutputHelper.getAvailableDevices(mContext, mPhone));
		// When the helper reports no active device, the speaker (4) is returned.
		return toMediaInfo(active == null ? EPhoneAudioOutput.eSpeakerPhone : active);
	}

	@Override
	public void setOutputDevice(int outputDevice, boolean notifyListeners) {
		// An unknown code falls back to the speaker. For example, 0 or 7 becomes eSpeakerPhone and
		// turns the speakerphone on.
		EPhoneAudioOutput output = fromMediaInfo(outputDevice);
		Log.d(TAG, "setOutputDevice " + output);
		mOutput = output;
		mAudioManager.setSpeakerphoneOn(output == EPhoneAudioOutput.eSpeakerPhone);
		// Bluetooth needs SCO started and routed. Any other choice tears SCO down, but only when
		// it is on, so moving from earpiece to headset leaves SCO untouched.
		if (output == EPhoneAudioOutput.eBluetooth) {
			mAudioManager.startBluetoothSco();
			mAudioManager.setBluetoothScoOn(true);
		} else if (mAudioManager.isBluetoothScoOn()) {
			mAudioManager.setBluetoothScoOn(false);
			mAudioManager.stopBluetoothSco();
		}
		if (notifyListeners) {
			// getOutputDevice asks AudioOutputHelper again, so the event reports the route the
			// helper sees, not the code that was passed in.
			fireMediaInfoChanged(new MediaInfoChanges().put(MediaInfoChanges.MEDIA_OUTPUT, getOutputDevice()));
		}
	}

	@Override
	public void toggleSpeaker() {
		int back = mPhone.isWiredHeadsetOn() ? OUTPUT_HEADSET : OUTPUT_EARPIECE;
		// With the speaker active, this goes to 6 if a wired headset is on and to 5 otherwise.
		// From any other output, Bluetooth included, it goes to 4.
		setOutputDevice(getOutputDevice() == OUTPUT_SPEAKER ? back : OUTPUT_SPEAKER, true);
	}

	/**
	 * Each digit goes to the far end of the connected call (the newest, not a call that rings) and is
	 * heard here as its keypad tone; anything else is skipped.
	 */
	@Override
	public void sendDtmf(String digits) {
		CallData call = null;
		// The loop keeps overwriting call, so among several connected calls the last one in the
		// list copy wins.
		for (CallData connected : mPhone.getCallListCopy()) {
			if (connected.getCallState() == ICallStateObserver.ECallStates.STATE_CONNECTED) {
				call = connected;
			}
		}
		if (call == null || digits == null) {
			return;
		}
		for (char c : digits.toCharArray()) {
			// Traced: "1#" gives tone 1 and then tone 11, and "a" gives -1.
			int tone = c == '*' ? 10 : c == '#' ? 11 : Character.isDigit(c) ? c - '0' : -1;
			if (tone < 0) {
				Log.w(TAG, "sendDtmf: not a keypad digit " + c);
				continue;
			}
			// Each tone is started and stopped at once on the call's conversation, then played
			// locally through the controller.
			call.getConversation().startDtmfTone(tone, false);
			call.getConversation().stopDtmfTone();
			mPhone.playDtmf(tone);
		}
	}

	@Override
	public void transferTo(String number) {
		CallData call = mPhone.getActiveCall();
		if (call != null) {
			// The call's own id and account nickname go along with the target number.
			mPhone.transfer(call.getCallId(), number, call.getAccountNickname(), false);
		}
	}

	/** The output chosen on this call (eDefault until one is chosen); back to eDefault once the calls are over. */
	@NonNull
	public EPhoneAudioOutput getAudioOutput() {
		return mOutput;
	}

	public void fireNewCall(@NonNull CallData call) {
		CallInfo info = new CallInfo(call);
		// Direction 0 is reported as outgoing. The new call is then also announced as the active
		// one, in that order.
		mListeners.notifyObservers(l -> l.onNewCall(info, call.getDirection() == 0));
		mListeners.notifyObservers(l -> l.onActiveCallChanged(info));
	}

	public void fireCallUpdated(@NonNull CallData call) {
		CallInfo info = new CallInfo(call);
		mListeners.notifyObservers(l -> l.onCallUpdated(info));
	}

	public void fireCallEnded(@NonNull CallData call) {
		CallInfo ended = new CallInfo(call);
		// The reset below runs only if getActiveCall returns null at this moment. It stops SCO
		// when Bluetooth was chosen, returns mOutput to eDefault, and turns the speaker off and
		// unmutes the mic.
		CallInfo active = getActiveCall();
		if (active == null) {
			if (mOutput == EPhoneAudioOutput.eBluetooth) {
				mAudioManager.setBluetoothScoOn(false);
				mAudioManager.stopBluetoothSco();
			}
			mOutput = EPhoneAudioOutput.eDefault;
			mAudioManager.setSpeakerphoneOn(false);
			mAudioManager.setMicrophoneMute(false);
		}
		// hasNoMoreCalls is exactly "no active call". If a call remains, listeners hear
		// onActiveCallChanged after onCallEnded.
		mListeners.notifyObservers(l -> l.onCallEnded(ended, active == null));
		if (active != null) {
			mListeners.notifyObservers(l -> l.onActiveCallChanged(active));
		}
	}

	private void fireMediaInfoChanged(@NonNull MediaInfoChanges changes) {
		mListeners.notifyObservers(l -> l.onMediaInfoChanged(changes));
	}

	/**
	 * eSpeakerPhone, eDefault and every other value map to 4.
	 */
	private static int toMediaInfo(@NonNull EPhoneAudioOutput output) {
		switch (output) {
			case eBluetooth:
				return OUTPUT_BLUETOOTH;
			case eHandsetEarpiece:
				return OUTPUT_EARPIECE;
			case eWiredHeadset:
				return OUTPUT_HEADSET;
			default:
				return OUTPUT_SPEAKER;
		}
	}

	@NonNull
	private static EPhoneAudioOutput fromMediaInfo(int mediaInfo) {
		switch (mediaInfo) {
			case OUTPUT_BLUETOOTH:
				return EPhoneAudioOutput.eBluetooth;
			case OUTPUT_EARPIECE:
				return EPhoneAudioOutput.eHandsetEarpiece;
			case OUTPUT_HEADSET:
				return EPhoneAudioOutput.eWiredHeadset;
			default:
				return EPhoneAudioOutput.eSpeakerPhone;
		}
	}
}
