/*
 * Enumerates the registration action kinds; each constant is its own IRegistrationAction, so it
 * can be queued directly.
 */
package com.lanvino.common.controller.accounts.core.registration.actions;

public enum ERegistrationAction implements IRegistrationAction {

	Create,
	Register,
	Unregister,
	Delete,
	Destroy,
	StateChange;

	@Override
	public ERegistrationAction getAction() {
		return this;
	}

}
