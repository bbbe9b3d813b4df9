// Stand-in for the outside SIP/XMPP SDK: one call (conversation) of a SIP account.
package com.counterpath.sdk;

import com.counterpath.sdk.handler.SipConversationHandler;
import com.counterpath.sdk.pb.Conversation;
import com.counterpath.sdk.pb.Conversation.ConversationEvents.ConversationEndedEvent;
import com.counterpath.sdk.pb.Conversation.ConversationEvents.ConversationStateChangedEvent;
import com.counterpath.sdk.pb.Conversation.ConversationEvents.NewConversationEvent;
import com.counterpath.sdk.pb.Conversation.ConversationEvents.TransferResponseEvent;

/**
 * The network behind the stand-in answers every call to a "sip:user@domain" address: start()
 * reports the new call, then LocalOriginated, RemoteRinging (180) and Connected (200). An
 * account that is not registered gets 503, an address without a user 404. A call arriving from
 * a remote party (SipConversationApi.receiveCall) rings until accept() connects it (200) or
 * reject() turns it down. No media flows.
 */
public class SipConversation {
    private final SipConversationApi api;
    private final int handle = Events.nextHandle();
    private volatile String participant;
    private volatile boolean started, ended, incoming, answered;
    private final StringBuffer dtmf = new StringBuffer();

    SipConversation(SipConversationApi api) {
        this.api = api;
    }

    /** A call from the remote party at the address arrives on the account's handlers. */
    SipConversation(SipConversationApi api, String from) {
        this(api);
        participant = from;
        started = incoming = true;
        NewConversationEvent arrived = new NewConversationEvent(Conversation.ConversationType_Incoming, from);
        Events.fire(api.handlers, h -> h.onNewConversation(this, arrived));
    }

    public SipConversationApi getApi() { return api; }

    /** The call's id, unique in the process. */
    public int handle() { return handle; }

    /** The party to call, "sip:user@domain". */
    public void addParticipant(String address) { participant = address; }

    /** A header to send in the call's INVITE; nothing behind the stand-in reads it. */
    public void addHeader(String name, String value) {}

    /** Offers video as well as audio; the stand-in sends no media either way. */
    public void setVideoEnabled(boolean enabled) {}

    public synchronized void start() {
        if (started) return;
        started = true;
        NewConversationEvent created = new NewConversationEvent(Conversation.ConversationType_Outgoing, participant);
        Events.fire(api.handlers, h -> h.onNewConversation(this, created));
        String user = SipAccount.isEmpty(participant) ? "" : participant.replaceFirst("^sips?:", "").replaceFirst("@.*$", "");
        if (!api.getAccount().isRegistered()) {
            finish(Conversation.ConversationEndReason_ServerRejected, 503, "Service Unavailable");
        } else if (user.isEmpty() || !participant.contains("@")) {
            finish(Conversation.ConversationEndReason_ServerRejected, 404, "Not Found");
        } else {
            state(Conversation.ConversationState_LocalOriginated, 0);
            state(Conversation.ConversationState_RemoteRinging, 180);
            state(Conversation.ConversationState_Connected, 200);
        }
    }

    /** Answers a call that rings here: it connects (200). */
    public synchronized void accept() {
        if (incoming && !ended) {
            incoming = false;
            state(Conversation.ConversationState_Connected, 200);
        }
    }

    /** Turns down a call that rings here with the SIP status (486 Busy Here, 603 Decline); it reports ended. */
    public synchronized void reject(int sipResponseCode) {
        if (incoming) {
            finish(Conversation.ConversationEndReason_UserTerminatedLocally, sipResponseCode, "Rejected");
        }
    }

    /** Hangs up (or cancels) the call; it reports ended, once. */
    public synchronized void end() {
        finish(Conversation.ConversationEndReason_UserTerminatedLocally, 200, "OK");
    }

    /** Sends a DTMF digit (0-9, 10 for *, 11 for #) to the far end of an answered call, which keeps it; no media, so nothing is heard. */
    public void startDtmfTone(int tone, boolean playLocally) {
        if (answered && !ended && tone >= 0 && tone <= 11) dtmf.append("0123456789*#".charAt(tone));
    }

    /** The network's side: the DTMF digits the far end got on this call, in order. */
    public String getReceivedDtmf() { return dtmf.toString(); }

    public void stopDtmfTone() {}

    /** Blind transfer (REFER) to the address: the far end takes it with 202 while the call is connected. */
    public synchronized void transfer(String address) {
        int code = ended || !started ? 481 : SipAccount.isEmpty(address) ? 400 : 202;
        TransferResponseEvent e = new TransferResponseEvent(code);
        Events.post(() -> {
            for (SipConversationHandler h : api.handlers) h.onTransferResponse(this, e);
        });
    }

    private void state(int state, int code) {
        if (state == Conversation.ConversationState_Connected) answered = true;
        ConversationStateChangedEvent e = new ConversationStateChangedEvent(state, code, "");
        Events.post(() -> {
            if (ended) return;
            for (SipConversationHandler h : api.handlers) h.onConversationStateChanged(this, e);
        });
    }

    private void finish(int reason, int code, String text) {
        if (ended) return;
        ended = true;
        ConversationEndedEvent e = new ConversationEndedEvent(reason, code, text);
        Events.fire(api.handlers, h -> h.onConversationEnded(this, e));
    }
}
