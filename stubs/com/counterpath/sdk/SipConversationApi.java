// Stand-in for the outside SIP/XMPP SDK: the calls of a SIP account and their settings (the settings change nothing: no media flows).
package com.counterpath.sdk;

import com.counterpath.sdk.handler.SipConversationHandler;
import com.counterpath.sdk.pb.Conversation;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SipConversationApi {
    private final SipAccount account;
    final List<SipConversationHandler> handlers = new CopyOnWriteArrayList<>();

    SipConversationApi(SipAccount account) {
        this.account = account;
    }

    public static SipConversationApi get(SipAccount account) {
        return account.conversationApi;
    }

    public SipAccount getAccount() { return account; }

    public void addHandler(SipConversationHandler h) { handlers.add(h); }

    public void removeHandler(SipConversationHandler h) { handlers.remove(h); }

    /** A new outgoing call of this account; it starts with start(). */
    public SipConversation newConversation() {
        return new SipConversation(this);
    }

    /**
     * The network's side: a remote party ("sip:user@domain") calls this account, as tests ask. The
     * call reaches only a registered account; returns it, or null when it could not arrive.
     */
    public SipConversation receiveCall(String from) {
        return account.isRegistered() ? new SipConversation(this, from) : null;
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
