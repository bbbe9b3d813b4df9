/*
 * Parameter built from an XMPP account status change, copying the status, error code and error
 * text into the base fields and keeping the event.
 */
package com.lanvino.common.controller.accounts_old.registration.param;

import com.counterpath.sdk.pb.Xmpp.XmppAccountEvents.XmppAccountStatusChangedEvent;

public class XmppEventWrapper extends EventWrapperParam {

    private XmppAccountStatusChangedEvent event;
    
    public XmppEventWrapper(XmppAccountStatusChangedEvent e) {
        // XMPP gives no account reason, so 0 is stored here, whereas the XMPP event classes use
        // -1.
        super(e.getAccountStatus(), 0, e.getErrorStatusCode(), e.getErrorText());
        this.event = e;
    }


    public XmppAccountStatusChangedEvent getEvent() {
        return event;
    }


}
