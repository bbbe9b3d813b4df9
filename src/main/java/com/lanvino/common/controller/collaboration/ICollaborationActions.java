package com.lanvino.common.controller.collaboration;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.SparseArray;

import com.lanvino.common.controller.collaboration.rx.api.ReactiveCollabApi;
import com.lanvino.common.controller.collaboration.utils.CollabXmppChatInfo;
import com.lanvino.common.controller.collaboration.utils.ScreenShareConfig;
import com.lanvino.common.controller.collaboration.utils.SimpleVccsConference;
import com.lanvino.common.controller.im.roomdb.entities.ChatRoom;
import com.lanvino.common.controller.im.storiodb.entities.ImConversationData;
import com.lanvino.common.sdkwrapper.CallData;
import com.counterpath.sdk.SipVccsAccountApi;
import com.counterpath.sdk.pb.VccsConference;

import org.jetbrains.annotations.NotNull;

/**
 * Conference actions for the collaboration feature, plus shared constants for capabilities and
 * change and participant types.
 */
public interface ICollaborationActions {
    /**
     * Leaves the current conference
     *
     * @return true, if it was possible to evaluate the request
     */
    boolean leaveConference();

    // ------------------------------------------------------------------------
    // MUTE / UNMUTE PARTICIPANT SPEAKER
    // ------------------------------------------------------------------------

    /**
     * Set bridge mute state for self participant
     *
     * @param mute mute / unmute value
     */
    void networkMute(boolean mute);

    /**
     * Set bridge mute state for specific participant
     *
     * @param mute mute / unmute value
     * @param participantId
     */
    void muteParticipant(boolean mute, int participantId);

    /**
     * Kick a participant from the conference based on their participant ID.
     *
     * @param participantId
     */
    void kickParticipant(int participantId);
    // ------------------------------------------------------------------------
    // RECORDING
    // ------------------------------------------------------------------------

    /**
     * Set conference recording state
     *
     * @param recording
     */
    void setRecordingCall(boolean recording);

    /**
     * Sets network recording state
     *
     * @param recording new state
     */
    void setNetworkRecording(boolean recording);

    boolean getNetworkRecordingStatus();

    /**
     * Assigns the video floor to the given participant ID
     *
     * @param participantId
     */
    void setVideoFloor(int participantId);

    @Nullable
    SipVccsAccountApi.CrackVCCSURLResult parseLink(@Nullable String link);

    boolean equalsVccsLink(String conferenceLink);

    boolean hasVccsConnection();

    void fetchConferenceInvite();

    /**
     * Sends the PIN for the current call
     *
     * @param auth
     */
    void sendPinAuthentication(String auth);

    void startHostFromChatRoom(ChatRoom currentChat);

    void startHostFromChat(ImConversationData imData);

    void fetchConferenceInviteFromChatRoom(@NotNull ChatRoom currentChat);

    void fetchConferenceInviteFromChat(ImConversationData imData);

    /**
     * Returns the conference chat info
     *
     * @return conference chat info
     */
    @Nullable
    CollabXmppChatInfo getConferenceChatInfo();

    /**
     * Set new conference layout
     *
     * @param videoLayout video layout via VccsConference.VideoLayout
     */
    void setVideoLayout(VccsConference.VideoLayout videoLayout);

    void setScreenSharePresenter(int participantId);

    @Nullable
    String getScreenshareUrl();

    int getVideoLayout();

    @Nullable
    ScreenShareConfig GetScreenShareConfig();

    // ------------------------------------------------------------------------
    // CHIME
    // ------------------------------------------------------------------------
    /**
     * @return true if the chime is active
     */
    boolean isChimeActive();

    boolean isAlternativeScreenshareAvailable();

    /**
     * Enable or disable the chime
     *
     * @param enableChime
     */
    void setChime(boolean enableChime);

    boolean isLockBridgeMute();

    void setLockBridgeMute(boolean mute);

    /**
     * @return true, if Collaboration is available
     */
    boolean isCollabAvailable();

    boolean startCollaboration(Uri uri);

    /**
     * One above the smallest int, so it differs from Integer.MIN_VALUE and from every real
     * non-negative value.
     */
    int K_ERROR = Integer.MIN_VALUE + 1;
    /**
     * Capability values are distinct powers of two, so they can be combined with bitwise OR and
     * tested with AND; for example 1 | 4 = 5 means both BRIA and VIDEO.
     */
    int PART_CAPABILITY_BRIA = 1;
    int PART_CAPABILITY_CALL = 2;
    int PART_CAPABILITY_VIDEO = 4;
    int PART_CAPABILITY_SHARE = 8;
    int PART_CAPABILITY_CHAT = 16;

    /**
     * Change-type values are 0 to 2 and are not bit flags; ADD is 0, so a zero value means add.
     */
    int CONFERENCE_CHANGE_TYPE_UPDATE = 1;
    int CONFERENCE_CHANGE_TYPE_ADD = 0;
    int CONFERENCE_CHANGE_TYPE_QUERY = 2;

    /**
     * Same numbering as the conference change types: ADD 0, UPDATE 1, QUERY 2.
     */
    int PARTICIPANT_CHANGE_TYPE_UPDATE = 1;
    int PARTICIPANT_CHANGE_TYPE_ADD = 0;
    int PARTICIPANT_CHANGE_TYPE_QUERY = 2;

    /**
     * Participant type is not known
     */
    int PARTICIPANT_TYPE_UNKNOWN = 0;
    /**
     * Participant is a dial-in participant
     */
    int PARTICIPANT_TYPE_DIAL_IN = 1;
    /**
     * Participant is a web user
     */
    int PARTICIPANT_TYPE_WEB = 2;
    /**
     * Participant is using Bria Desktop
     */
    int PARTICIPANT_TYPE_BRIA_DESKTOP = 3;
    /**
     * Participant is using Bria Mobile
     */
    int PARTICIPANT_TYPE_BRIA_MOBILE = 4;
    /**
     * Participant is using Bria Tablet
     */
    int PARTICIPANT_TYPE_BRIA_TABLET = 5;

    void setMuteAllParticipant(boolean mute);

    boolean isMuteAllParticipants();

    boolean isCollabStatusConnecting();

    @Nullable
    CallData getConferenceCall();

    @Nullable
    SimpleVccsConference getMonitoredConference();

    boolean hasConferenceCall();

    /**
     * Overloaded with the int form below; this one takes the call object, the other a session ID.
     */
    boolean isConferenceCall(@NonNull CallData call);

    boolean isNetworkMuted();

    boolean hasAssignedVideoFloor();

    boolean isScreenshareActive();

    /**
     * Checks by session ID rather than by call object.
     */
    boolean isConferenceCall(int sessionId);

    boolean isConferenceLive();

    boolean isConferenceLocked();

    void setLockConference(boolean set);

    @NonNull
    ReactiveCollabApi rx();

    /**
     * Keyed by int, using SparseArray to avoid boxing keys.
     */
    SparseArray<VccsConference.OnVoiceActivityChanged> getVoiceActivityChangeList();
}
