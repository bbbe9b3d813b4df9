package com.lanvino.common.controller.phone.callsapi;

import android.support.annotation.NonNull;

import com.lanvino.common.sdkwrapper.CallData;

/**
 * A call as the screens see it: a live view of the stack's call.
 */
public class CallInfo {

	public enum ECallState {
		INCOMING,
		/** Placed, ringing at the far end or not answered yet. */
		OUTGOING,
		ACTIVE,
		ENDED
	}

	private final CallData mCall;

	public CallInfo(@NonNull CallData call) {
		mCall = call;
	}

	public int getCallId() {
		return mCall.getCallId();
	}

	public int getAccountId() {
		return mCall.getAccountId();
	}

	public boolean isSendingVideo() {
		return mCall.isVideo();
	}

	@NonNull
	public ECallState getState() {
		switch (mCall.getCallState()) {
			case STATE_INCOMING:
				return ECallState.INCOMING;
			case STATE_CONNECTED:
				return ECallState.ACTIVE;
			case STATE_DISCONNECTED:
				return ECallState.ENDED;
			default:
				return ECallState.OUTGOING;
		}
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof CallInfo && ((CallInfo) o).getCallId() == getCallId();
	}

	@Override
	public int hashCode() {
		return getCallId();
	}

	@Override
	public String toString() {
		return "CallInfo{" + getCallId() + ", " + getState() + "}";
	}
}
