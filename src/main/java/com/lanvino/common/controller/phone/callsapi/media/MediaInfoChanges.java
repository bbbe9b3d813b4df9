package com.lanvino.common.controller.phone.callsapi.media;

import android.util.SparseIntArray;

/**
 * Which media changed and to what. MEDIA_INPUT carries the microphone state (1 live, 2 muted),
 * MEDIA_OUTPUT the audio output (3 Bluetooth, 4 speaker, 5 earpiece, 6 wired headset).
 */
public class MediaInfoChanges {

	public static final int MEDIA_INPUT = 1048576;
	public static final int MEDIA_OUTPUT = 2097152;

	private final SparseIntArray mStates = new SparseIntArray(2);

	public MediaInfoChanges put(int media, int state) {
		mStates.put(media, state);
		return this;
	}

	public boolean hasMedia(int media) {
		return mStates.indexOfKey(media) >= 0;
	}

	/** The new state of the media, 0 when it did not change. */
	public int getState(int media) {
		return mStates.get(media);
	}

	@Override
	public String toString() {
		return "MediaInfoChanges" + mStates;
	}
}
