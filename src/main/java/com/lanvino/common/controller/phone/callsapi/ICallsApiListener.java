package com.lanvino.common.controller.phone.callsapi;

import android.support.annotation.NonNull;

import com.lanvino.common.controller.phone.callsapi.media.MediaInfoChanges;

/**
 * Hears about the calls and their audio, on the main thread.
 */
public interface ICallsApiListener {
	void onNewCall(@NonNull CallInfo newCall, boolean outgoing);

	/** The call's state or details changed. */
	void onCallUpdated(@NonNull CallInfo updatedCall);

	/** Another call is now the one in focus. */
	void onActiveCallChanged(@NonNull CallInfo activeCall);

	/** @param hasNoMoreCalls true when this was the last call */
	void onCallEnded(@NonNull CallInfo endedCall, boolean hasNoMoreCalls);

	/** The microphone (input) or the audio output changed. */
	void onMediaInfoChanged(@NonNull MediaInfoChanges infoChanges);
}
