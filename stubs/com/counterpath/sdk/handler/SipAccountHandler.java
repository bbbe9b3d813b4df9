// Stand-in for the outside SIP/XMPP SDK: receives a SIP account's events on the SDK's event thread.
package com.counterpath.sdk.handler;

import com.counterpath.sdk.SipAccount;
import com.counterpath.sdk.pb.Account.AccountEvents;

public interface SipAccountHandler {
    void onSipAccountStatusChangedEvent(SipAccount account, AccountEvents.AccountStatusChangedEvent e);

    void onAccountAdornmentEvent(SipAccount account, AccountEvents.AccountAdornmentEvent e);

    void onLicensingError(SipAccount account, AccountEvents.LicensingErrorEvent e);

    class SipAccountHandlerAdapter implements SipAccountHandler {
        @Override public void onSipAccountStatusChangedEvent(SipAccount account, AccountEvents.AccountStatusChangedEvent e) {}
        @Override public void onAccountAdornmentEvent(SipAccount account, AccountEvents.AccountAdornmentEvent e) {}
        @Override public void onLicensingError(SipAccount account, AccountEvents.LicensingErrorEvent e) {}
    }
}
