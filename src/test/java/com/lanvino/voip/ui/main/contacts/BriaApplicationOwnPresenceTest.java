package com.lanvino.voip.ui.main.contacts;

import static com.lanvino.voip.ui.main.contacts.BuddiesAppSupport.buddy;

import com.counterpath.sdk.pb.Xmpproster.XmppCannedPresence;
import com.lanvino.common.AppStartSupport;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState;
import com.lanvino.common.controller.presence.OwnPresence;
import com.lanvino.common.controller.presence.refactoring.EPresenceStatus;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.voip.ui.main.contacts.BuddiesAppSupport.Remote;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Alice's own presence as a watcher (dave, who asked first and was added back) sees it: computed
 * from her registered account, changed by hand (status and note, appearing offline without a
 * note); then IM & presence turned off (account disabled, buddies gone, presence unknown) and on again
 * (account enabled and registered again).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppStartSupport.ImPresenceBoughtApp.class)
public class BriaApplicationOwnPresenceTest {

	private static boolean sees(Remote watcher, EPresenceStatus status, String note) {
		XmppCannedPresence p = watcher.presence.get("alice@example.com");
		return p != null && p.getStatus() == status.getId() && p.getNote().equals(note);
	}

	@Test
	public void ownPresenceReachesWatchersAndFollowsTheImPresenceSwitch() {
		BuddiesAppSupport app = new BuddiesAppSupport();
		Remote dave = new Remote("dave").subscribeToAlice();
		AppStartSupport.await("dave's request", () -> BriaGraph.INSTANCE.getBuddyRequests().getBuddyRequestsList().size() == 1);
		app.added(dave, "Dave"); // accepts his pending request
		// the server shows her available from her login on; her own presence, computed from the account, follows
		AppStartSupport.await("alice available by her account", () -> Controllers.get().presence.getPresence().getStatus() == EPresenceStatus.Available);
		AppStartSupport.await("dave sees alice available", () -> sees(dave, EPresenceStatus.Available, ""));

		Controllers.get().presence.updateAndSavePresence(new OwnPresence(EPresenceStatus.Busy, "in a meeting"));
		AppStartSupport.await("dave sees alice busy", () -> sees(dave, EPresenceStatus.Busy, "in a meeting"));
		Controllers.get().presence.updateAndSavePresence(new OwnPresence(EPresenceStatus.AppearOffline, "hidden"));
		AppStartSupport.await("dave sees alice offline", () -> sees(dave, EPresenceStatus.Offline, ""));

		Controllers.get().settings.set(ESetting.ImPresence, false);
		AppStartSupport.await("alice's account off", () -> !app.alice.isEnabled());
		AppStartSupport.await("no buddies", () -> buddy("dave@example.com") == null);
		AppStartSupport.await("presence unknown", () -> Controllers.get().presence.getPresence().getStatus() == EPresenceStatus.Unknown);
		Controllers.get().settings.set(ESetting.ImPresence, true);
		AppStartSupport.await("alice's account on again", () -> app.alice.isEnabled());
		AppStartSupport.await("alice registered again", () -> app.alice.getState() == ERegistrationState.Registered);
		AppStartSupport.await("dave back among the buddies", () -> buddy("dave@example.com") != null);
	}
}
