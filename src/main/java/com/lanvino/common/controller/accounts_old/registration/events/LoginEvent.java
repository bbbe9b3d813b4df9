/*
 * Event whose status slot holds the given code, with handle -1, zero code and reason, and an empty
 * response.
 */
package com.lanvino.common.controller.accounts_old.registration.events;

public class LoginEvent extends BaseAccountStatusEvent {

    public LoginEvent(int eventCode) {
        super(eventCode, -1, 0, 0, "");
    }

}
