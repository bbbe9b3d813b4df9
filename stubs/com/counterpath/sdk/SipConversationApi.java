// Stand-in for the outside SIP/XMPP SDK: the call settings of a SIP account (the stand-in places no calls, so they change nothing).
package com.counterpath.sdk;

import com.counterpath.sdk.handler.SipConversationHandler;
import com.counterpath.sdk.pb.Conversation;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SipConversationApi {
    private final List<SipConversationHandler> handlers = new CopyOnWriteArrayList<>();

    SipConversationApi() {}

    /** The stand-in places no calls, so its handlers hear of none. */
    public void addHandler(SipConversationHandler h) { handlers.add(h); }

    public void removeHandler(SipConversationHandler h) { handlers.remove(h); }

    public static SipConversationApi get(SipAccount account) {
        return account.conversationApi;
    }

    public void setDefaultSettings(Conversation.ConversationSettings s) {}

    /** Transport 1 is Wi-Fi, 2 cellular. */
    public void setTransportSettings(Conversation.ConversationSettings s, int transport) {}

    public void resetDtmfMode() {}

    /** Mode for one priority slot (0 first): 1 RFC 2833, 2 in-band, 3 SIP INFO. */
    public void setDtmfMode(int priority, int mode) {}

    /** Reads the NAT traversal settings of a provisioning response, keys named as the ConversationSettings fields. */
    public void decodeProvisioningResponse(String json, ArrayList<Conversation.ConversationSettings> out) {
        for (JSONObject o : SipAccountApi.objects(json, "conversations")) {
            Conversation.ConversationSettings s = new Conversation.ConversationSettings();
            s.setNatTraversalMode(o.optInt("natTraversalMode"));
            s.setNatTraversalServerSource(o.optInt("natTraversalServerSource"));
            s.setNatTraversalServer(o.optString("natTraversalServer"));
            s.setTurnUsername(o.optString("turnUsername"));
            s.setTurnPassword(o.optString("turnPassword"));
            out.add(s);
        }
    }
}
