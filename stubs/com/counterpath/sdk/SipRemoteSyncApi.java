// Stand-in for the outside SIP/XMPP SDK: remote sync (message history server) sessions of a phone.
package com.counterpath.sdk;

import com.counterpath.sdk.handler.SipRemoteSyncHandler;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SipRemoteSyncApi {
    private final List<SipRemoteSync> sessions = new CopyOnWriteArrayList<>();

    private SipRemoteSyncApi() {}

    public static SipRemoteSyncApi get(SipPhone phone) {
        return phone.api(SipRemoteSyncApi.class, SipRemoteSyncApi::new);
    }

    /** A new session whose events go to the handler. */
    public SipRemoteSync Create(SipRemoteSyncHandler.SipRemoteSyncAdapter handler) {
        SipRemoteSync sync = new SipRemoteSync(handler);
        sessions.add(sync);
        return sync;
    }

    /** Stops the events to this handler. */
    public void removeHandler(SipRemoteSyncHandler.SipRemoteSyncAdapter handler) {
        for (SipRemoteSync s : sessions) if (s.handler == handler) s.handler = null;
    }
}
