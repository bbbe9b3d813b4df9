// Stand-in for the outside SIP/XMPP SDK: receives an account's presence publication events on the SDK's event thread.
package com.counterpath.sdk.handler;

import com.counterpath.sdk.SipPresencePublication;
import com.counterpath.sdk.pb.Presence.PresenceEvents;

public interface SipPresencePublicationHandler {
    void onPublicationSuccess(SipPresencePublication p, PresenceEvents.PresencePublicationSuccessEvent e);

    void onPublicationFailure(SipPresencePublication p, PresenceEvents.PresencePublicationFailureEvent e);

    void onPublicationRemove(SipPresencePublication p, PresenceEvents.PresencePublicationRemoveEvent e);
}
