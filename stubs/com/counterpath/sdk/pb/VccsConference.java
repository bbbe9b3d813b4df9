// Stand-in for the outside SIP/XMPP SDK: its conference bridge (VCCS) messages.
package com.counterpath.sdk.pb;

import java.util.Objects;

public final class VccsConference {
    private VccsConference() {}

    /** How the bridge arranges the participants' video; the number is the value sent on the wire. */
    public enum VideoLayout {
        Grid, Focus, Sidebar;

        public int getNumber() { return ordinal(); }
    }

    /** One participant as the bridge sees it; participant numbers are unique within a conference. */
    public static class ParticipantStatus {
        private final int participantNumber, participantType, capabilities;
        private final String displayName, sipAddress;
        private final boolean moderator, muted;

        public ParticipantStatus(int participantNumber, String displayName, String sipAddress, int participantType, int capabilities, boolean moderator, boolean muted) {
            this.participantNumber = participantNumber;
            this.displayName = displayName;
            this.sipAddress = sipAddress;
            this.participantType = participantType;
            this.capabilities = capabilities;
            this.moderator = moderator;
            this.muted = muted;
        }

        public int getParticipantNumber() { return participantNumber; }
        public String getDisplayName() { return displayName; }
        public String getSipAddress() { return sipAddress; }
        public int getParticipantType() { return participantType; }
        public int getCapabilities() { return capabilities; }
        public boolean getModerator() { return moderator; }
        /** Muted at the bridge. */
        public boolean getMuted() { return muted; }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof ParticipantStatus)) return false;
            ParticipantStatus p = (ParticipantStatus) o;
            return participantNumber == p.participantNumber && participantType == p.participantType && capabilities == p.capabilities
                    && moderator == p.moderator && muted == p.muted && displayName.equals(p.displayName) && sipAddress.equals(p.sipAddress);
        }

        @Override
        public int hashCode() { return Objects.hash(participantNumber, displayName, sipAddress, participantType, capabilities, moderator, muted); }
    }

    /** A conference's state; -1 as a participant number means nobody. */
    public static class ConferenceDetails {
        private final int conferenceId, videoLayout, videoFloorParticipant, screenSharePresenter;
        private final String title, conferenceCode, bridgeAddress, screenShareUrl;
        private final boolean locked, muteLocked, recording;

        public ConferenceDetails(int conferenceId, String title, String conferenceCode, String bridgeAddress, boolean locked, boolean muteLocked,
                                 boolean recording, int videoLayout, int videoFloorParticipant, int screenSharePresenter, String screenShareUrl) {
            this.conferenceId = conferenceId;
            this.title = title;
            this.conferenceCode = conferenceCode;
            this.bridgeAddress = bridgeAddress;
            this.locked = locked;
            this.muteLocked = muteLocked;
            this.recording = recording;
            this.videoLayout = videoLayout;
            this.videoFloorParticipant = videoFloorParticipant;
            this.screenSharePresenter = screenSharePresenter;
            this.screenShareUrl = screenShareUrl;
        }

        public int getConferenceId() { return conferenceId; }
        public String getTitle() { return title; }
        public String getConferenceCode() { return conferenceCode; }
        /** The SIP address that joins the conference's audio. */
        public String getBridgeAddress() { return bridgeAddress; }
        public boolean getLocked() { return locked; }
        /** Participants muted by a moderator cannot unmute themselves. */
        public boolean getMuteLocked() { return muteLocked; }
        public boolean getRecording() { return recording; }
        public int getVideoLayout() { return videoLayout; }
        public int getVideoFloorParticipant() { return videoFloorParticipant; }
        public int getScreenSharePresenter() { return screenSharePresenter; }
        /** Where the shared screen is watched; empty while nobody shares. */
        public String getScreenShareUrl() { return screenShareUrl; }
    }

    /** A participant started or stopped talking (the stand-in carries no media, so none arrive). */
    public static class OnVoiceActivityChanged {}

    /** The invitation to a conference: its link and a text to send to invitees. */
    public static class OnQueryConferenceInvite {
        private final int conferenceId;
        private final String joinUrl, text;

        public OnQueryConferenceInvite(int conferenceId, String joinUrl, String text) {
            this.conferenceId = conferenceId;
            this.joinUrl = joinUrl;
            this.text = text;
        }

        public int getConferenceId() { return conferenceId; }
        public String getJoinUrl() { return joinUrl; }
        public String getText() { return text; }
    }
}
