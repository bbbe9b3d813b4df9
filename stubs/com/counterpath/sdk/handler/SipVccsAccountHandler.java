// Stand-in for the outside SIP/XMPP SDK: receives a conference bridge (VCCS) account's events on the SDK's event thread.
package com.counterpath.sdk.handler;

import com.counterpath.sdk.SipVccsAccount;
import com.counterpath.sdk.pb.VccsConference;

import java.util.List;

public interface SipVccsAccountHandler {
    /** reason is empty when connected or disconnected on request. */
    void onAccountStatusChanged(SipVccsAccount account, boolean connected, String reason);

    /**
     * details is null when refused; locked tells that the conference refused because it is locked,
     * pinRequired that it asks for its PIN (none or a wrong one was given).
     */
    void onSubscribeResult(SipVccsAccount account, VccsConference.ConferenceDetails details, String error, boolean locked, boolean pinRequired);

    void onConferenceUpdated(SipVccsAccount account, VccsConference.ConferenceDetails details);

    /** The whole list, after each change. */
    void onParticipantListUpdated(SipVccsAccount account, int conferenceId, int selfParticipantNumber, List<VccsConference.ParticipantStatus> participants);

    void onConferenceInvite(SipVccsAccount account, VccsConference.OnQueryConferenceInvite invite);

    /** The account is no longer in the conference: kicked when the account did not ask to leave. */
    void onUnsubscribed(SipVccsAccount account, int conferenceId, boolean kicked);
}
