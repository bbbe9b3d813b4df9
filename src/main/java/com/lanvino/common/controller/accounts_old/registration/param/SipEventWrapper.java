/*
 * Parameter built from a SIP account status change; it copies the status, reason, signaling code
 * and response text into the base fields and keeps the SDK event itself.
 */
package com.lanvino.common.controller.accounts_old.registration.param;

import com.counterpath.sdk.pb.Account.AccountEvents.AccountStatusChangedEvent;

public class SipEventWrapper extends EventWrapperParam {

    private AccountStatusChangedEvent event;
    
    public SipEventWrapper(AccountStatusChangedEvent e) {
        super(e.getAccountStatus(), e.getAccountReason(), e.getSignalingStatusCode(), e.getSignalingResponseText());
        // The event is kept so handlers can read fields the base parameter does not copy.
        this.event = e;
    }


    public AccountStatusChangedEvent getEvent() {
        return event;
    }


}
