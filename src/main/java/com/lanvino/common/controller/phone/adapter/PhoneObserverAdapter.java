/*
 * No-op implementation of IPhoneCtrlObserver. Every callback has an empty body, so a subclass
 * overrides only the phone events it needs and silently ignores the rest.
 */
package com.lanvino.common.controller.phone.adapter;

import com.lanvino.common.controller.phone.IPhoneCtrlEvents;
import com.lanvino.common.controller.phone.IPhoneCtrlObserver;
import com.lanvino.common.network.INetworkObserver;
import com.lanvino.common.sdkwrapper.CallData;

/**
 * An observer that ignores everything; override what you need.
 */
public class PhoneObserverAdapter implements IPhoneCtrlObserver {
	@Override
	public void onPhoneStateChanged(IPhoneCtrlEvents.EPhoneState currentState) {
	}

	@Override
	public void onNoAudioFix(CallData callData, INetworkObserver.ENetworkType currentNetwork) {
	}

	@Override
	public void onFallbackCallToNative(String callId) {
	}
}
