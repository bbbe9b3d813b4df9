/*
 * Same shape as the login event: the code goes in the status slot, the handle is -1, and the
 * response is empty.
 */
package com.lanvino.common.controller.accounts_old.registration.events;

public class LogoutEvent extends BaseAccountStatusEvent{

    public LogoutEvent(int eventCode) {
        super(eventCode, -1, 0, 0, "");
    }

}
