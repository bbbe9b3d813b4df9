/*
 * Callbacks that a collaboration observer receives for conference events. They cover screen
 * sharing start, stop and update, participant list changes, PIN prompts and subscription results,
 * connection loss and failures, recording and mute changes, conference locking, being kicked, the
 * end of the conference, and errors.
 */
package com.lanvino.common.controller.collaboration;

import android.support.annotation.NonNull;
import android.support.annotation.StringRes;

import com.lanvino.common.controller.IRealCtrlObserver;
import com.lanvino.common.controller.collaboration.utils.SimpleVccsConference;
import com.lanvino.common.util.BriaError;
import com.counterpath.sdk.pb.VccsConference;

import java.util.List;

public interface ICollaborationObserver extends IRealCtrlObserver {
    void onScreenshareStarted(@NonNull String screenShareUrl);

    void onScreenshareStopped();

    void OnCollabSubscribeFail(String xmppErrorString);

    void OnCollabConnectionFailed();

    /**
     * Participant changes arrive as separate non-null added, removed and updated lists, while
     * onNewParticipantList delivers a complete list.
     */
    void onParticipantListChanged(
        @NonNull List<VccsConference.ParticipantStatus> addedParticipants,
        @NonNull List<VccsConference.ParticipantStatus> removedParticipants,
        @NonNull List<VccsConference.ParticipantStatus> updatedParticipants);

    void onNewParticipantList(@NonNull List<VccsConference.ParticipantStatus> participants);

    void onCollabKillActivity();

    void onPinRequired();

    void onVccsConnectionChanged(boolean isConnectionLost);

    void onPinSubscriptionSuccess(@NonNull String conferenceId);

    void onPinSubscriptionFailed(@NonNull String reason);

    void onConferenceInviteFetched(@NonNull VccsConference.OnQueryConferenceInvite data);

    void onPresenterInfoChanged();

    void onCollabEnded();

    /**
     * Carries a string resource id, while onCollabCallError carries a BriaError object.
     */
    void onCollabError(@StringRes int messageId);

    void onCollabCallError(BriaError error);

    void onCollabChatStarted();

    void onParticipantVoiceActivityChanged(@NonNull VccsConference.OnVoiceActivityChanged voiceActivityChanged);

    void onSelfJoinedConference();

    void onScreenshareUpdate();

    void onNetworkRecordingChanged(boolean isRecording);

    void onSelfKicked();

    void onConferenceChanged(@NonNull SimpleVccsConference conference);

    void onSelfNetworkMuteChanged();

    void onConferenceIsLocked();

    void onConferenceLockedSubscribeFailed();
}
