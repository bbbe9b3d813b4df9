/*
 * State-chart event for an account waiting to register, built from an XMPP or SIP status change or
 * from a status code, and matched by the base class on status alone.
 */
package com.lanvino.common.controller.accounts_old.registration.events;

import com.counterpath.sdk.pb.Account.AccountEvents.AccountStatusChangedEvent;
import com.counterpath.sdk.pb.Xmpp.XmppAccountEvents.XmppAccountStatusChangedEvent;

public class AccountStatusWaitingToRegisterEvent extends BaseAccountStatusEvent {
    
    public AccountStatusWaitingToRegisterEvent(XmppAccountStatusChangedEvent e){
        // XMPP offers no account reason, so -1 fills it; the error status code and error text take
        // the signaling code and response positions.
        super(e.getAccountStatus(), e.getAccountHandle(), e.getErrorStatusCode(), -1, e.getErrorText());
    }
    
    public AccountStatusWaitingToRegisterEvent(AccountStatusChangedEvent e){
        super(e.getAccountStatus(), e.getAccountHandle(), e.getSignalingStatusCode(), e.getAccountReason(), e.getSignalingResponseText());
    }
    
    /**
     * Status-only form; handle, code and reason default to 0 and the response to null.
     */
    public AccountStatusWaitingToRegisterEvent(int e){
        super(e);
    }
}
