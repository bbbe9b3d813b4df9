/*
 * State-chart event for an unregistering account status, taking its data from an XMPP or SIP
 * status change or just a status code; event matching in the base class looks only at status.
 */
package com.lanvino.common.controller.accounts_old.registration.events;

import com.counterpath.sdk.pb.Account.AccountEvents.AccountStatusChangedEvent;
import com.counterpath.sdk.pb.Xmpp.XmppAccountEvents.XmppAccountStatusChangedEvent;

public class AccountStatusUnregisteringEvent extends BaseAccountStatusEvent {
    
    public AccountStatusUnregisteringEvent(XmppAccountStatusChangedEvent e){
        // Because the XMPP event has no account reason, -1 is stored, while its error code and
        // text fill the code and response slots.
        super(e.getAccountStatus(), e.getAccountHandle(), e.getErrorStatusCode(), -1, e.getErrorText());
    }
    
    public AccountStatusUnregisteringEvent(AccountStatusChangedEvent e){
        super(e.getAccountStatus(), e.getAccountHandle(), e.getSignalingStatusCode(), e.getAccountReason(), e.getSignalingResponseText());
    }
    
    /**
     * Sets the status alone, which is all that status-based matching reads.
     */
    public AccountStatusUnregisteringEvent(int e){
        super(e);
    }

}
