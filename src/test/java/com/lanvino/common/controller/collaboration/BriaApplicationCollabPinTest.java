/*
 * Follows a PIN-protected conference opened from a link, through the observer callbacks the
 * collaboration controller fires. An anonymous observer turns each callback into a short string in
 * a shared list, and the test waits on that list: PIN required, a refusal with its reason, entry,
 * then the fetched invitation. Bob creates the conference directly with PIN 1234, and the link is
 * built from its code.
 */
package com.lanvino.common.controller.collaboration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.support.annotation.NonNull;

import com.lanvino.common.AppStartSupport;
import com.lanvino.common.controller.Observables;
import com.lanvino.common.controller.collaboration.utils.CollabObserverAdapter;
import com.counterpath.sdk.pb.VccsConference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Entering a conference that asks for a PIN, then fetching its invitation (a JVM of its own, see pom). */
@RunWith(RobolectricTestRunner.class)
public class BriaApplicationCollabPinTest extends CollabAppSupport {

	/** The PIN is asked for; a wrong one is refused and the right one enters; the invitation carries the conference's link. */
	@Test
	public void thePinIsAskedForAndTheRightOneEnters() {
		// A CopyOnWriteArrayList lets callbacks add entries while the await checks are reading the
		// list.
		List<String> events = new CopyOnWriteArrayList<>();
		ICollaborationObserver observer = new CollabObserverAdapter() {
			@Override
			public void onPinRequired() {
				events.add("required");
			}

			@Override
			public void onPinSubscriptionFailed(@NonNull String reason) {
				events.add("failed " + reason);
			}

			@Override
			public void onPinSubscriptionSuccess(@NonNull String conferenceId) {
				events.add("entered");
			}

			@Override
			public void onConferenceInviteFetched(@NonNull VccsConference.OnQueryConferenceInvite data) {
				events.add("invite " + data.getText());
			}
		};
		Observables.get().collaboration.attachWeakObserver(observer);
		String link = "https://conf.example.com:8990/acme/" + bobsConferenceWithPin("1234").getConferenceCode();

		assertTrue(mCollab.startCollaboration(Uri.parse(link)));
		AppStartSupport.await("the PIN asked for", () -> events.contains("required"));
		// Until a PIN is accepted the conference is not live, even though the request was started.
		assertFalse(mCollab.isConferenceLive());
		mCollab.sendPinAuthentication("0000");
		// The refusal reason is part of the recorded string, so only a failure reported as Wrong
		// PIN ends this wait.
		AppStartSupport.await("the wrong PIN refused", () -> events.contains("failed Wrong PIN"));
		mCollab.sendPinAuthentication("1234");
		awaitJoined(mCollab);
		assertTrue(events.contains("entered"));

		mCollab.fetchConferenceInvite();
		// The entries so far are required, failed and entered, so the fourth one is the
		// invitation, whose text must end with the link the test opened.
		AppStartSupport.await("the invitation", () -> events.size() == 4);
		assertTrue(events.get(3), events.get(3).endsWith(link));
	}
}
