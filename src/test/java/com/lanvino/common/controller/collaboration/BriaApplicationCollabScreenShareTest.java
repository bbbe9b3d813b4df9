/*
 * Checks screen sharing in the user's own conference, driven by setting and clearing the presenter
 * at the bridge. An observer records start and stop callbacks in order, and the last assertion
 * compares the whole list, so exactly one start followed by one stop must arrive. Between them the
 * test reads the share's URL and configuration and toggles the ScreenshareEnabled setting to see
 * the alternative sharing path switch off.
 */
package com.lanvino.common.controller.collaboration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.annotation.NonNull;

import com.lanvino.common.AppStartSupport;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.Observables;
import com.lanvino.common.controller.collaboration.rx.impl.ParticipantManager;
import com.lanvino.common.controller.collaboration.utils.CollabObserverAdapter;
import com.lanvino.common.controller.settings.ESetting;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** A shared screen in the own conference (a JVM of its own, see pom). */
@RunWith(RobolectricTestRunner.class)
public class BriaApplicationCollabScreenShareTest extends CollabAppSupport {

	/**
	 * A presenter set at the bridge starts the sharing at its address (outside the app while the
	 * in-app viewer is off); taking the presenter away stops it.
	 */
	@Test
	public void sharingStartsAndStopsWithThePresenter() {
		// A plain list is enough here because it is read in full only at the end, after both waits
		// have seen the state change.
		List<String> events = new ArrayList<>();
		ICollaborationObserver observer = new CollabObserverAdapter() {
			@Override
			public void onScreenshareStarted(@NonNull String screenShareUrl) {
				events.add("started " + screenShareUrl);
			}

			@Override
			public void onScreenshareStopped() {
				events.add("stopped");
			}
		};
		Observables.get().collaboration.attachWeakObserver(observer);
		assertTrue(mCollab.startCollaboration(null));
		awaitJoined(mCollab);
		// Alice's own participant number is what makes her the presenter below.
		int self = ParticipantManager.INSTANCE.getSelf().getParticipantNumber();
		String code = mCollab.getMonitoredConference().getDetails().getConferenceCode();

		mCollab.setScreenSharePresenter(self);
		AppStartSupport.await("sharing", mCollab::isScreenshareActive);
		// The expected address is the bridge's host and port followed by /screenshare/ and the
		// conference code read above.
		String url = "https://conf.example.com:8990/screenshare/" + code;
		assertEquals(url, mCollab.getScreenshareUrl());
		assertEquals(self, mCollab.GetScreenShareConfig().getPresenterParticipantId());
		// While the in-app viewer setting is off the share is offered outside the app; enabling
		// the setting turns that off at once, with no wait.
		assertTrue(mCollab.isAlternativeScreenshareAvailable());
		Controllers.get().settings.set(ESetting.ScreenshareEnabled, true);
		assertFalse(mCollab.isAlternativeScreenshareAvailable());

		// A presenter of -1 clears the presenter, which ends the share and leaves no share
		// configuration.
		mCollab.setScreenSharePresenter(-1);
		AppStartSupport.await("sharing stopped", () -> !mCollab.isScreenshareActive());
		assertNull(mCollab.GetScreenShareConfig());
		assertEquals("[started " + url + ", stopped]", events.toString());
	}
}
