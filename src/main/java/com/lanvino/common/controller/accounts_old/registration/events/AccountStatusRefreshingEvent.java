/*
 * State-chart event for a refreshing account status, filled from an XMPP or SIP status change or
 * from just a status code, and matched against other events by status only.
 */
package com.lanvino.common.controller.accounts_old.registration.events;

import com.counterpath.sdk.pb.Account.AccountEvents.AccountStatusChangedEvent;
import com.counterpath.sdk.pb.Xmpp.XmppAccountEvents.XmppAccountStatusChangedEvent;

public class AccountStatusRefreshingEvent extends BaseAccountStatusEvent {
    
    public AccountStatusRefreshingEvent(XmppAccountStatusChangedEvent e){
        // -1 marks the reason as absent for XMPP, whose event offers only an error code and error
        // text.
        super(e.getAccountStatus(), e.getAccountHandle(), e.getErrorStatusCode(), -1, e.getErrorText());
    }
    
    public AccountStatusRefreshingEvent(AccountStatusChangedEvent e){
        super(e.getAccountStatus(), e.getAccountHandle(), e.getSignalingStatusCode(), e.getAccountReason(), e.getSignalingResponseText());
    }
    
    /**
     * Status-only form, useful where a transition needs a pattern event rather than real SDK data.
     */
    public AccountStatusRefreshingEvent(int e){
        super(e);
    }


}
