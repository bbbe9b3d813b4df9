package com.lanvino.common.observers;

/**
 * States of one call as the SIP stack reports them.
 */
public interface ICallStateObserver {

	enum ECallStates {
		/** Ringing here, not answered yet. */
		STATE_INCOMING,
		/** Sent, no answer from the far end yet. */
		STATE_OUTGOING,
		/** The far end rings (180) or sends early media. */
		STATE_EARLY,
		STATE_CONNECTED,
		STATE_DISCONNECTED
	}
}
