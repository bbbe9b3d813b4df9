// Stand-in for the outside SIP/XMPP SDK: the cloud XMPP agent's push settings (which pushes go to which device).
package com.counterpath.sdk;

import com.counterpath.sdk.pb.PushNotification;

/** In-process no message arrives for an agent's account, so no push is ever sent to a registered device. */
public class CpXmppAgentApi {
    private CpXmppAgentApi() {}

    public static CpXmppAgentApi get(SipPhone phone) {
        return phone.api(CpXmppAgentApi.class, CpXmppAgentApi::new);
    }

    /** The id under which the cloud offers this service. */
    public String GetServiceId() { return "xmppagent"; }

    /** A push device of the user that the token authenticates. */
    public long CreatePushNotificationDevice(PushNotification.AuthToken token) { return Events.nextHandle(); }

    /** Pushes the agent's account's messages to the push endpoint. */
    public void RegisterForPushNotifications(long device, int accountHandle, String endpointId, String applicationId) {}

    public void UnregisterForPushNotifications(long device) {}
}
