// Stand-in for the outside SIP/XMPP SDK: its conference bridge (VCCS) messages, as types only (the stand-in holds no conferences).
package com.counterpath.sdk.pb;

public final class VccsConference {
    private VccsConference() {}

    public static class VideoLayout {}

    public static class ParticipantStatus {}

    public static class OnVoiceActivityChanged {}

    public static class OnQueryConferenceInvite {}
}
