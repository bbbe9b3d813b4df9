// Stand-in for the outside SIP/XMPP SDK: the cloud connector, with the cloud's authentication and orchestration servers behind it.
package com.counterpath.sdk;

import com.counterpath.sdk.handler.CloudConnectorHandler;
import com.counterpath.sdk.pb.CloudConnector;
import com.counterpath.sdk.pb.CloudConnector.ServiceConnectionStatus;
import com.counterpath.sdk.pb.PushNotification;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The cloud accepts every new user. Connecting reports Connecting, Authenticating, then Connected
 * with the requested services and an auth token, or AuthFailure without a user name. Each service
 * is reached through a phone of its own.
 */
public class CpCloudConnectorApi {
    private final List<CloudConnectorHandler> handlers = new CopyOnWriteArrayList<>();
    private final Map<Integer, Connector> connectors = new ConcurrentHashMap<>();

    private CpCloudConnectorApi() {}

    public static CpCloudConnectorApi get(SipPhone phone) {
        return phone.api(CpCloudConnectorApi.class, CpCloudConnectorApi::new);
    }

    public void addHandler(CloudConnectorHandler h) { handlers.add(h); }

    public void removeHandler(CloudConnectorHandler h) { handlers.remove(h); }

    public int CreateCloudConnector() {
        int handle = Events.nextHandle();
        connectors.put(handle, new Connector());
        return handle;
    }

    public void DestroyCloudConnector(int handle) { connectors.remove(handle); }

    /** Registers a new user with the authentication server at url. */
    public void AddUser(int handle, String user, String password, String url, String serverPublicKey) {
        CloudConnector.OnAddUserResponse e = new CloudConnector.OnAddUserResponse(new CloudConnector.AddUserResponseEvent(true, ""));
        Events.fire(handlers, h -> h.onAddUserResponse(this, e));
    }

    public void SetConnectionSettings(int handle, String user, String password, String region, String authUrl, String orchestrationUrl) {
        Connector c = connectors.get(handle);
        if (c != null) c.user = user;
    }

    public void RequestService(int handle, String region, String serviceId) {
        Connector c = connectors.get(handle);
        if (c != null) c.requested.add(serviceId);
    }

    public void ConnectToServices(int handle) {
        Connector c = connectors.get(handle);
        if (c == null) return;
        report(ServiceConnectionStatus.ServiceConnectionStatus_Connecting, null, new ArrayList<>());
        report(ServiceConnectionStatus.ServiceConnectionStatus_Authenticating, null, new ArrayList<>());
        if (SipAccount.isEmpty(c.user)) {
            report(ServiceConnectionStatus.ServiceConnectionStatus_AuthFailure, null, new ArrayList<>());
            return;
        }
        c.connected.addAll(c.requested);
        report(ServiceConnectionStatus.ServiceConnectionStatus_Connected, new PushNotification.AuthToken(UUID.randomUUID().toString()), c.services());
    }

    /** Disconnects one service; with none left the connection ends. */
    public void DisconnectService(int handle, String region, String serviceId) {
        Connector c = connectors.get(handle);
        if (c == null || !c.connected.remove(serviceId)) return;
        c.requested.remove(serviceId);
        if (c.connected.isEmpty()) {
            report(ServiceConnectionStatus.ServiceConnectionStatus_Disconnecting, null, new ArrayList<>());
            report(ServiceConnectionStatus.ServiceConnectionStatus_Disconnected, null, new ArrayList<>());
        }
    }

    /** The phone of a connected service, or null. */
    public SipPhone GetPhoneForService(int handle, String region, String serviceId) {
        Connector c = connectors.get(handle);
        if (c == null || !c.connected.contains(serviceId)) return null;
        return c.phones.computeIfAbsent(serviceId, s -> new SipPhone());
    }

    private void report(ServiceConnectionStatus status, PushNotification.AuthToken token, List<CloudConnector.ServiceDescription> services) {
        CloudConnector.OnServiceConnectionStatusChanged e = new CloudConnector.OnServiceConnectionStatusChanged(
                new CloudConnector.ServiceConnectionStatusEvent(status, token, services));
        Events.fire(handlers, h -> h.onServiceConnectionStatusChanged(this, e));
    }

    private static final class Connector {
        volatile String user = "";
        final Set<String> requested = ConcurrentHashMap.newKeySet(), connected = ConcurrentHashMap.newKeySet();
        final Map<String, SipPhone> phones = new ConcurrentHashMap<>();

        List<CloudConnector.ServiceDescription> services() {
            List<CloudConnector.ServiceDescription> list = new ArrayList<>();
            for (String s : connected) list.add(new CloudConnector.ServiceDescription("", s));
            return list;
        }
    }
}
