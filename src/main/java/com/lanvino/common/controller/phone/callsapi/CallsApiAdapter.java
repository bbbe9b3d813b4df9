/*
 * Empty ICallsApiListener. Each callback does nothing, so a screen can subclass it, override only
 * the call or media events it handles, and register it through ICallsApi.addListener.
 */
package com.lanvino.common.controller.phone.callsapi;

import android.support.annotation.NonNull;

import com.lanvino.common.controller.phone.callsapi.media.MediaInfoChanges;

/**
 * A listener that ignores everything; override what you need.
 */
public class CallsApiAdapter implements ICallsApiListener {
	@Override
	public void onNewCall(@NonNull CallInfo newCall, boolean outgoing) {
	}

	@Override
	public void onCallUpdated(@NonNull CallInfo updatedCall) {
	}

	@Override
	public void onActiveCallChanged(@NonNull CallInfo activeCall) {
	}

	@Override
	public void onCallEnded(@NonNull CallInfo endedCall, boolean hasNoMoreCalls) {
	}

	@Override
	public void onMediaInfoChanged(@NonNull MediaInfoChanges infoChanges) {
	}
}
