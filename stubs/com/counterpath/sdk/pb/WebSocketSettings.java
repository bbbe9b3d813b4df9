// Stand-in for the outside SIP/XMPP SDK: the WebSocket connection settings message.
package com.counterpath.sdk.pb;

public class WebSocketSettings {
    private String webSocketURL = "";
    private boolean logJSONPayload;

    public String getWebSocketURL() { return webSocketURL; }
    public void setWebSocketURL(String v) { webSocketURL = v; }
    public boolean getLogJSONPayload() { return logJSONPayload; }
    public void setLogJSONPayload(boolean v) { logJSONPayload = v; }
}
