/*
 * State-chart event for an unregistered account status, copying the fields of an XMPP or SIP
 * status change, or taking just a status code; the base class matches it by status value.
 */
package com.lanvino.common.controller.accounts_old.registration.events;

import com.counterpath.sdk.pb.Account.AccountEvents.AccountStatusChangedEvent;
import com.counterpath.sdk.pb.Xmpp.XmppAccountEvents.XmppAccountStatusChangedEvent;

public class AccountStatusUnregisteredEvent extends BaseAccountStatusEvent {
    
    public AccountStatusUnregisteredEvent(XmppAccountStatusChangedEvent e){
        // -1 stands for the reason that XMPP events lack, and the error code and error text occupy
        // the code and response fields.
        super(e.getAccountStatus(), e.getAccountHandle(), e.getErrorStatusCode(), -1, e.getErrorText());
    }
    
    public AccountStatusUnregisteredEvent(AccountStatusChangedEvent e){
        super(e.getAccountStatus(), e.getAccountHandle(), e.getSignalingStatusCode(), e.getAccountReason(), e.getSignalingResponseText());
    }
    
    /**
     * Status-only constructor; the remaining fields keep Java defaults of 0 and null.
     */
    public AccountStatusUnregisteredEvent(int e){
        super(e);
    }

}
