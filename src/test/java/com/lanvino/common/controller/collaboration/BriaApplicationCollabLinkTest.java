package com.lanvino.common.controller.collaboration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import com.lanvino.common.AppStartSupport;
import com.lanvino.common.controller.Controllers;
import com.lanvino.voip.ui.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A conference link opened with the app (a JVM of its own, see pom). */
@RunWith(RobolectricTestRunner.class)
public class BriaApplicationCollabLinkTest extends CollabAppSupport {

	/** The link's conference is entered as a participant, its audio joined with a call to its bridge; leaving ends that call. */
	@Test
	public void aLinkJoinsTheConferenceAndLeavingEndsItsCall() {
		Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(LINK))).setup();
		awaitJoined(mCollab);
		assertTrue(mCollab.equalsVccsLink(LINK));
		assertEquals("4242", mCollab.getConferenceCall().getRemoteUser());
		assertFalse(mCollab.getMonitoredConference().isHost());

		assertTrue(mCollab.leaveConference());
		AppStartSupport.await("the bridge call ended", () -> Controllers.get().phone.getCallCount() == 0);
		assertNull(mCollab.getMonitoredConference());
		assertFalse(mCollab.hasVccsConnection());
	}
}
