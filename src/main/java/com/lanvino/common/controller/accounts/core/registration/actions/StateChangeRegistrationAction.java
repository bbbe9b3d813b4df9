/*
 * Carries a string-keyed payload with a state change; getAction always reports StateChange, so the
 * queue routes it to its priority deque.
 */
package com.lanvino.common.controller.accounts.core.registration.actions;

import java.util.Map;

public class StateChangeRegistrationAction implements IRegistrationAction {

	private Map<String, Object> mData;

	public StateChangeRegistrationAction(Map<String, Object> data) {
		mData = data;
	}

	@Override
	public ERegistrationAction getAction() {
		return ERegistrationAction.StateChange;
	}

	public Map<String, Object> getData() {
		return mData;
	}
}
