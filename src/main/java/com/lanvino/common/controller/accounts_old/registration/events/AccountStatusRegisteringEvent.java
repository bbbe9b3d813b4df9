/*
 * State-chart event for a registering account status, made from an XMPP or SIP status change or
 * from a status code, and compared with other events only by that status.
 */
package com.lanvino.common.controller.accounts_old.registration.events;

import com.counterpath.sdk.pb.Account.AccountEvents.AccountStatusChangedEvent;
import com.counterpath.sdk.pb.Xmpp.XmppAccountEvents.XmppAccountStatusChangedEvent;

public class AccountStatusRegisteringEvent extends BaseAccountStatusEvent {
    
    public AccountStatusRegisteringEvent(XmppAccountStatusChangedEvent e){
        // XMPP supplies no reason, so -1 is stored there; the error status code and text take the
        // places of the signaling code and response text.
        super(e.getAccountStatus(), e.getAccountHandle(), e.getErrorStatusCode(), -1, e.getErrorText());
    }
    
    public AccountStatusRegisteringEvent(AccountStatusChangedEvent e){
        super(e.getAccountStatus(), e.getAccountHandle(), e.getSignalingStatusCode(), e.getAccountReason(), e.getSignalingResponseText());
    }
    
    /**
     * Only the status is filled in, enough for status-based matching.
     */
    public AccountStatusRegisteringEvent(int e){
        super(e);
    }

}
