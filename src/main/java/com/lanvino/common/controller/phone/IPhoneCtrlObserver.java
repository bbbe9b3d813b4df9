package com.lanvino.common.controller.phone;

import com.lanvino.common.controller.IRealCtrlObserver;
import com.lanvino.common.network.INetworkObserver;
import com.lanvino.common.sdkwrapper.CallData;

/**
 * Hears from the phone controller, on the main thread.
 */
public interface IPhoneCtrlObserver extends IRealCtrlObserver {
	/** The first call began (eInCall) or the last one ended (eIdle). */
	void onPhoneStateChanged(IPhoneCtrlEvents.EPhoneState currentState);

	/** A call has no audio on this network and nothing was tried yet to bring it back. */
	void onNoAudioFix(CallData callData, INetworkObserver.ENetworkType currentNetwork);

	/** A call could not reach the network, so it may go out through the device's phone app instead. */
	void onFallbackCallToNative(String callId);
}
