package com.lanvino.common.controller.accounts.core.registration.channels;

/**
 * <p>Callbacks on registration channel state change.</p>
 */
public interface IRegistrationChannelObserver {

	/**
	 * Called on the action thread, and only when the state object actually changes.
	 */
	void onStateChanged(AbstractRegistrationChannel channel);

	/**
	 * Called from destroyAction on the action thread before it stops.
	 */
	void onDestroyed(AbstractRegistrationChannel channel);

}
