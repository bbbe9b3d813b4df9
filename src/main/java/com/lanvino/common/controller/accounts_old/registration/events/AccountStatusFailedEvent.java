/*
 * State-chart event for a failed account status, built from an XMPP or SIP status change or from a
 * bare status code; the base class matches events by status value alone.
 */
package com.lanvino.common.controller.accounts_old.registration.events;

import com.counterpath.sdk.pb.Account.AccountEvents.AccountStatusChangedEvent;
import com.counterpath.sdk.pb.Xmpp.XmppAccountEvents.XmppAccountStatusChangedEvent;

public class AccountStatusFailedEvent extends BaseAccountStatusEvent {
    
    public AccountStatusFailedEvent(XmppAccountStatusChangedEvent e){
        // XMPP status changes carry no account reason, so -1 fills that slot, and the error code
        // and text stand in for the SIP signaling code and response.
        super(e.getAccountStatus(), e.getAccountHandle(), e.getErrorStatusCode(), -1, e.getErrorText());
    }
    
    public AccountStatusFailedEvent(AccountStatusChangedEvent e){
        super(e.getAccountStatus(), e.getAccountHandle(), e.getSignalingStatusCode(), e.getAccountReason(), e.getSignalingResponseText());
    }

    /**
     * Only the status is set here; the other fields keep the base class defaults.
     */
    public AccountStatusFailedEvent(int e){
        super(e);
    }



}
