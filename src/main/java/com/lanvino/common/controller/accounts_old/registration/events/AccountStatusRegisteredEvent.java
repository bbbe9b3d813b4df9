/*
 * State-chart event for a registered account status; its constructors copy the status, handle,
 * code, reason and response from an SDK change, and the base class compares only the status.
 */
package com.lanvino.common.controller.accounts_old.registration.events;

import com.counterpath.sdk.pb.Account.AccountEvents.AccountStatusChangedEvent;
import com.counterpath.sdk.pb.Xmpp.XmppAccountEvents.XmppAccountStatusChangedEvent;

public class AccountStatusRegisteredEvent extends BaseAccountStatusEvent { 
    
    public AccountStatusRegisteredEvent(XmppAccountStatusChangedEvent e){
        // With XMPP the account reason is not available, so -1 is passed; the error code and text
        // fill the code and response fields.
        super(e.getAccountStatus(), e.getAccountHandle(), e.getErrorStatusCode(), -1, e.getErrorText());
    }
    
    public AccountStatusRegisteredEvent(AccountStatusChangedEvent e){
        super(e.getAccountStatus(), e.getAccountHandle(), e.getSignalingStatusCode(), e.getAccountReason(), e.getSignalingResponseText());
    }
     
    /**
     * Sets only the status; handle, code and reason stay 0 and the response stays null.
     */
    public AccountStatusRegisteredEvent(int e){
        super(e);
    }
    

}
