package com.lanvino.common.sdkwrapper;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The calls of the SIP stack being recorded, by call id.
 */
public class CallManager {

	private final Set<Integer> mRecordedCalls = ConcurrentHashMap.newKeySet();

	public boolean isPartOfActiveCallRecording(int callId) {
		return mRecordedCalls.contains(callId);
	}

	/** @return true when the call was being recorded and its recording is now closed */
	public boolean stopCallRecording(int callId) {
		return mRecordedCalls.remove(callId);
	}
}
