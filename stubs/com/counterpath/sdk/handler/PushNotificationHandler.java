// Stand-in for the outside SIP/XMPP SDK: receives push device registration results on the SDK's event thread.
package com.counterpath.sdk.handler;

import com.counterpath.sdk.XmppPushNotificationApi;
import com.counterpath.sdk.pb.PushNotification.PushNotificationEvents;

public interface PushNotificationHandler {
    void onPushRegistrationSuccess(XmppPushNotificationApi api, PushNotificationEvents.PushRegistrationSuccessEvent e);

    void onPushRegistrationFailure(XmppPushNotificationApi api, PushNotificationEvents.PushRegistrationFailureEvent e);
}
