// Stand-in for the outside SIP/XMPP SDK: receives the cloud connector's events on the SDK's event thread.
package com.counterpath.sdk.handler;

import com.counterpath.sdk.CpCloudConnectorApi;
import com.counterpath.sdk.pb.CloudConnector;

public interface CloudConnectorHandler {
    void onAddUserResponse(CpCloudConnectorApi api, CloudConnector.OnAddUserResponse e);

    void onServiceConnectionStatusChanged(CpCloudConnectorApi api, CloudConnector.OnServiceConnectionStatusChanged e);

    class CloudConnectorHandlerAdapter implements CloudConnectorHandler {
        @Override public void onAddUserResponse(CpCloudConnectorApi api, CloudConnector.OnAddUserResponse e) {}
        @Override public void onServiceConnectionStatusChanged(CpCloudConnectorApi api, CloudConnector.OnServiceConnectionStatusChanged e) {}
    }
}
