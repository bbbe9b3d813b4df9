package com.lanvino.common.controller.collaboration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.lanvino.common.AppStartSupport;
import com.lanvino.common.controller.Controllers;
import com.lanvino.voip.ui.call.CallActivity;
import com.lanvino.voip.ui.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A conference link opened with the app (a JVM of its own, see pom). */
@RunWith(RobolectricTestRunner.class)
public class BriaApplicationCollabLinkTest extends CollabAppSupport {

	/**
	 * The link's conference is entered as a participant, its audio joined with a call to its bridge;
	 * the same link opened again shows that call; leaving ends it.
	 */
	@Test
	public void aLinkJoinsTheConferenceAndLeavingEndsItsCall() {
		Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(LINK))).setup();
		awaitJoined(mCollab);
		assertTrue(mCollab.equalsVccsLink(LINK));
		assertEquals("4242", mCollab.getConferenceCall().getRemoteUser());
		assertFalse(mCollab.getMonitoredConference().isHost());
		shadowOf(mApp).clearNextStartedActivities();
		Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(LINK))).setup();
		assertEquals("COLLABORATION_CALL_ORIGIN", shadowOf(mApp).getNextStartedActivity().getStringExtra(CallActivity.EXTRA_ORIGIN));

		assertTrue(mCollab.leaveConference());
		AppStartSupport.await("the bridge call ended", () -> Controllers.get().phone.getCallCount() == 0);
		assertNull(mCollab.getMonitoredConference());
		assertFalse(mCollab.hasVccsConnection());
	}
}
