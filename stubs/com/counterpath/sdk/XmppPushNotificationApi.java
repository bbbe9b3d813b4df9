// Stand-in for the outside SIP/XMPP SDK: the cloud's push notification service (devices that get pushes).
package com.counterpath.sdk;

import com.counterpath.sdk.handler.PushNotificationHandler;
import com.counterpath.sdk.pb.PushNotification.PushNotificationEvents;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Every device registration succeeds and gets an endpoint id. */
public class XmppPushNotificationApi {
    private final List<PushNotificationHandler> handlers = new CopyOnWriteArrayList<>();

    private XmppPushNotificationApi() {}

    public static XmppPushNotificationApi get(SipPhone phone) {
        return phone.api(XmppPushNotificationApi.class, XmppPushNotificationApi::new);
    }

    /** The id under which the cloud offers this service. */
    public String GetServiceId() { return "pushnotificationservice"; }

    public void addHandler(PushNotificationHandler h) { handlers.add(h); }

    public void removeHandler(PushNotificationHandler h) { handlers.remove(h); }

    public long CreateDevice() { return Events.nextHandle(); }

    /** Registers the device's push token (of the given push service type) with the push server. */
    public void RegisterDevice(long device, int pushServiceType, String token, String applicationId) {
        PushNotificationEvents.PushRegistrationSuccessEvent e = new PushNotificationEvents.PushRegistrationSuccessEvent(device, "endpoint-" + device);
        Events.fire(handlers, h -> h.onPushRegistrationSuccess(this, e));
    }
}
