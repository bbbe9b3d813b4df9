// Stand-in for the outside SIP/XMPP SDK: the publication (SIP PUBLISH) of an account's own presence.
package com.counterpath.sdk;

import com.counterpath.sdk.pb.Presence.PresenceEvents;

public class SipPresencePublication {
    private final SipPresenceApi api;

    SipPresencePublication(SipPresenceApi api) {
        this.api = api;
    }

    /** Publishes a canned status and note for the account's address. */
    public void publish(int status, String note) {
        SipPresenceApi.publish(api.address(), status, note);
        PresenceEvents.PresencePublicationSuccessEvent e = new PresenceEvents.PresencePublicationSuccessEvent();
        Events.fire(api.publicationHandlers, h -> h.onPublicationSuccess(this, e));
    }

    public void end() {
        SipPresenceApi.unpublish(api.address());
        PresenceEvents.PresencePublicationRemoveEvent e = new PresenceEvents.PresencePublicationRemoveEvent();
        Events.fire(api.publicationHandlers, h -> h.onPublicationRemove(this, e));
    }
}
