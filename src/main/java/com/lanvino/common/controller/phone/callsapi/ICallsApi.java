package com.lanvino.common.controller.phone.callsapi;

import android.support.annotation.Nullable;

/**
 * The calls in progress and their audio, for the screens. Listeners are held weakly and hear on
 * the main thread.
 */
public interface ICallsApi {
	void addListener(ICallsApiListener listener);

	void removeListener(ICallsApiListener listener);

	/** The call in focus: the last one placed that has not ended, or null. */
	@Nullable
	CallInfo getActiveCall();

	/** The call that matters most to the user: one ringing here first, else the active call. */
	@Nullable
	CallInfo getMostImportantCall();

	/** 1 live, 2 muted. */
	void setMicMuteState(int state);

	int getMicMuteState();

	/** The outputs the audio can go to now (3 Bluetooth, 4 speaker, 5 earpiece, 6 wired headset). */
	int[] getAvailableOutputDevices();

	int getOutputDevice();

	/**
	 * @param notifyListeners tell the listeners (onMediaInfoChanged) when the output changes
	 */
	void setOutputDevice(int outputDevice, boolean notifyListeners);

	/** Speaker on, or back to the earpiece (or headset). */
	void toggleSpeaker();

	/** Sends the keypad digits ("0"-"9", "*", "#") on the active call. */
	void sendDtmf(String digits);

	/** Blind transfer of the active call to the number. */
	void transferTo(String number);
}
