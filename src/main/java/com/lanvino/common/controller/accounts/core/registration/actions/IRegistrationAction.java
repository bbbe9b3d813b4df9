/*
 * Lets any queued object report its action kind, which the queue and action thread dispatch on.
 */
package com.lanvino.common.controller.accounts.core.registration.actions;

public interface IRegistrationAction {

	ERegistrationAction getAction();

}
