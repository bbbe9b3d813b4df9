/*
 * Callbacks that the action thread drives: it reads getState to choose how to wait, then calls one
 * method per dequeued action kind, or stateChangeTimeout when a state change does not arrive in
 * time.
 */
package com.lanvino.common.controller.accounts.core.registration.actions;

import com.lanvino.common.controller.accounts.core.registration.ERegistrationState;

public interface IRegistrationActionHandler {

	ERegistrationState getState();

	void createAction(IRegistrationAction action);

	void registerAction(IRegistrationAction action);

	void unregisterAction(IRegistrationAction action);

	void deleteAction(IRegistrationAction action);

	void destroyAction(IRegistrationAction action);

	void stateChangeAction(IRegistrationAction action);

	void stateChangeTimeout();

}
