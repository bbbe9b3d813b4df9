package com.lanvino.common.observers;

/**
 * States of a call as the SIP stack reports them.
 */
public interface ICallStateObserver {

	enum ECallStates {
		STATE_INCOMING,
		STATE_EARLY
	}
}
