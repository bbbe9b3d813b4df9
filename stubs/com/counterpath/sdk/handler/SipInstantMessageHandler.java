// Stand-in for the outside SIP/XMPP SDK: receives a SIP account's instant message events on the SDK's event thread.
package com.counterpath.sdk.handler;

import com.counterpath.sdk.SipInstantMessage;
import com.counterpath.sdk.pb.Im.ImEvents;

public interface SipInstantMessageHandler {
    void onIncomingInstantMessageEvent(SipInstantMessage m, ImEvents.IncomingInstantMessageEvent e);

    void onOutgoingInstantMessageSuccessEvent(SipInstantMessage m, ImEvents.OutgoingInstantMessageSuccessEvent e);

    void onOutgoingInstantMessageFailureEvent(SipInstantMessage m, ImEvents.OutgoingInstantMessageFailureEvent e);

    void onIsComposingMessageEvent(SipInstantMessage m, ImEvents.IsComposingMessageEvent e);

    void onIsComposingMessageSuccessEvent(SipInstantMessage m, ImEvents.IsComposingMessageSuccessEvent e);

    void onIsComposingMessageFailureEvent(SipInstantMessage m, ImEvents.IsComposingMessageFailureEvent e);
}
