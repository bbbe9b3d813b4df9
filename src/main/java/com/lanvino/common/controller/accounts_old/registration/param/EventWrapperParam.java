/*
 * State-chart parameter carrying the current network type together with an account status, reason,
 * signaling status code and response text. The guard reads the network type, and the SIP and XMPP
 * wrappers fill the status fields from SDK events. Getters expose each value unchanged.
 */
package com.lanvino.common.controller.accounts_old.registration.param;

import com.lanvino.common.network.INetworkObserver.ENetworkType;
import com.lanvino.common.util.statecharts.Parameter;

public class EventWrapperParam extends Parameter {

    /**
     * Null when the four-argument constructor is used, which the connection guard treats like a
     * non-Wi-Fi network.
     */
    private ENetworkType connection;
    private int status;
    private int reason;
    
    private int statusCode;
    private String response;
    
    public EventWrapperParam(ENetworkType connection, int status, int reason, int statusCode, String response) {
        this.connection = connection;
        this.status = status;
        this.reason = reason;
        this.statusCode = statusCode;
        this.response = response;
    }

    /**
     * Leaves the connection null; both SDK event wrappers use this form.
     */
    public EventWrapperParam(int status, int reason, int statusCode, String response) {
        this.status = status;
        this.reason = reason;
        this.statusCode = statusCode;
        this.response = response;
    }
    
    
    public ENetworkType getConnectionType() {
        return connection;
    }

    public int getAccountStatus() {
        return status;
    }

    public int getAccountReason() {
        return reason;
    }
    
    public int getSignalingStatusCode() {
        return statusCode;
    }
    
    public String getSignalingResponseText() {
        return response;
    }
    
    
    
}
