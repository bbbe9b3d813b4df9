/*
 * Drives the app's collaboration actions as the host of its own conference and checks each
 * moderator command by waiting for the matching state to come back from the bridge. Starting with
 * no link gives a conference in which the current user is moderator. A second participant, bob, is
 * then subscribed with that conference's code, and his participant number is the target of the
 * later mute, video floor and kick calls. Each action completes asynchronously, so every check
 * polls with AppStartSupport.await instead of asserting at once.
 */
package com.lanvino.common.controller.collaboration;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanvino.common.AppStartSupport;
import com.lanvino.common.controller.collaboration.rx.impl.ParticipantManager;
import com.counterpath.sdk.pb.VccsConference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The host's moderation of the own conference (a JVM of its own, see pom). */
@RunWith(RobolectricTestRunner.class)
public class BriaApplicationCollabModeratorTest extends CollabAppSupport {

	/** Each moderator action reaches the bridge and comes back as the conference's or its participants' state. */
	@Test
	public void theHostMutesRecordsArrangesLocksAndKicks() {
		// A null link starts the user's own conference, which the next assertion needs for the
		// moderator role.
		assertTrue(mCollab.startCollaboration(null));
		awaitJoined(mCollab);
		assertTrue(ParticipantManager.INSTANCE.isCurrentUserModerator());
		participant("bob", mCollab.getMonitoredConference().getDetails().getConferenceCode());
		AppStartSupport.await("bob in the conference", () -> bob() != null);
		// The number is read once, but bob() is looked up again inside each wait so the checks see
		// his latest status rather than this snapshot.
		int bob = bob().getParticipantNumber();

		mCollab.muteParticipant(true, bob);
		// Both conditions must hold together: muting bob also shows up as the conference's
		// mute-all flag, and turning mute-all off below clears his mute.
		AppStartSupport.await("bob muted", () -> bob().getMuted() && mCollab.isMuteAllParticipants());
		mCollab.setMuteAllParticipant(false);
		AppStartSupport.await("all unmuted", () -> !bob().getMuted());
		assertFalse(mCollab.isMuteAllParticipants());
		mCollab.networkMute(true);
		AppStartSupport.await("self muted", mCollab::isNetworkMuted);

		mCollab.setNetworkRecording(true);
		AppStartSupport.await("recording", mCollab::getNetworkRecordingStatus);
		mCollab.setVideoFloor(bob);
		AppStartSupport.await("video floor to bob", mCollab::hasAssignedVideoFloor);
		mCollab.setVideoLayout(VccsConference.VideoLayout.Focus);
		AppStartSupport.await("focus layout", () -> mCollab.getVideoLayout() == VccsConference.VideoLayout.Focus.getNumber());
		mCollab.setLockBridgeMute(true);
		AppStartSupport.await("mute locked", mCollab::isLockBridgeMute);
		mCollab.setLockConference(true);
		AppStartSupport.await("conference locked", mCollab::isConferenceLocked);

		mCollab.kickParticipant(bob);
		// bob() returns null once no participant has bob's SIP address, which is how the kick is
		// observed.
		AppStartSupport.await("bob kicked", () -> bob() == null);
	}

	/**
	 * Searches the participant manager's current list by the address participant() subscribes
	 * with, returning null when bob is absent.
	 */
	private static VccsConference.ParticipantStatus bob() {
		return ParticipantManager.INSTANCE.getParticipants().stream().filter(p -> p.getSipAddress().equals("bob@example.com")).findFirst().orElse(null);
	}
}
