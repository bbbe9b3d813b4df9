/*
 * Implements every ICollaborationObserver callback with an empty body. A subclass then overrides
 * only the events it reacts to and inherits no-ops for the rest. None of these methods keeps state
 * or calls another, so overriding one never changes how the others behave.
 */
package com.lanvino.common.controller.collaboration.utils;

import android.support.annotation.NonNull;
import android.support.annotation.StringRes;

import com.lanvino.common.controller.collaboration.ICollaborationObserver;
import com.lanvino.common.util.BriaError;
import com.counterpath.sdk.pb.VccsConference;

import java.util.List;

/**
 * An observer that ignores every event; subclasses override the ones they want.
 */
public abstract class CollabObserverAdapter implements ICollaborationObserver {
	@Override
	public void onScreenshareStarted(@NonNull String screenShareUrl) {
	}

	@Override
	public void onScreenshareStopped() {
	}

	@Override
	public void OnCollabSubscribeFail(String xmppErrorString) {
	}

	@Override
	public void OnCollabConnectionFailed() {
	}

	@Override
	public void onParticipantListChanged(@NonNull List<VccsConference.ParticipantStatus> addedParticipants, @NonNull List<VccsConference.ParticipantStatus> removedParticipants, @NonNull List<VccsConference.ParticipantStatus> updatedParticipants) {
	}

	@Override
	public void onNewParticipantList(@NonNull List<VccsConference.ParticipantStatus> participants) {
	}

	@Override
	public void onCollabKillActivity() {
	}

	@Override
	public void onPinRequired() {
	}

	@Override
	public void onVccsConnectionChanged(boolean isConnectionLost) {
	}

	@Override
	public void onPinSubscriptionSuccess(@NonNull String conferenceId) {
	}

	@Override
	public void onPinSubscriptionFailed(@NonNull String reason) {
	}

	@Override
	public void onConferenceInviteFetched(@NonNull VccsConference.OnQueryConferenceInvite data) {
	}

	@Override
	public void onPresenterInfoChanged() {
	}

	@Override
	public void onCollabEnded() {
	}

	@Override
	public void onCollabError(@StringRes int messageId) {
	}

	@Override
	public void onCollabCallError(BriaError error) {
	}

	@Override
	public void onCollabChatStarted() {
	}

	@Override
	public void onParticipantVoiceActivityChanged(@NonNull VccsConference.OnVoiceActivityChanged voiceActivityChanged) {
	}

	@Override
	public void onSelfJoinedConference() {
	}

	@Override
	public void onScreenshareUpdate() {
	}

	@Override
	public void onNetworkRecordingChanged(boolean isRecording) {
	}

	@Override
	public void onSelfKicked() {
	}

	@Override
	public void onConferenceChanged(@NonNull SimpleVccsConference conference) {
	}

	@Override
	public void onSelfNetworkMuteChanged() {
	}

	@Override
	public void onConferenceIsLocked() {
	}

	@Override
	public void onConferenceLockedSubscribeFailed() {
	}
}
