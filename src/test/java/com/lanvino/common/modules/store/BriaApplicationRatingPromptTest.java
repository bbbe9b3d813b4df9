package com.lanvino.common.modules.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.lanvino.common.AppStartSupport;
import com.lanvino.common.BriaApplication;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.billing.EBillingItem;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.observers.ICallStateObserver.ECallStates;
import com.lanvino.outside.store.AppStore;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.call.CallActivity;
import com.lanvino.voip.ui.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The rating prompt of the started app-store build with the prompt on (own JVM, see pom): the main
 * screen asks for a rating after five good calls in a row, and rating opens the app's store page.
 */
@RunWith(RobolectricTestRunner.class)
public class BriaApplicationRatingPromptTest {

	/**
	 * Five calls dialled on the keypad (each one added to the calls going on), talked for longer than
	 * a good call needs (on the wall clock, which the phone measures), then hung up on the call screen,
	 * which covers the main screen meanwhile: the prompt shows once the main screen is back.
	 */
	@Test
	public void fiveGoodCallsBringTheRatingPromptWhoseRateOpensTheStore() throws Exception {
		BriaGraph.INSTANCE.getSettings().set(ESetting.FeatureApplicationRaterPrompt, true); // the brand's setting, read at the start
		BriaApplication app = AppStartSupport.startedApp();
		AppStartSupport.createStartedService(app);
		AppStore.get().setPurchasedForTest(EBillingItem.SubscriptionLicenseAnnual.getProductId(), true);
		AppStartSupport.registeredAlice();
		ActivityController<MainActivity> mainScreen = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = mainScreen.get();

		for (int i = 1; i <= 5; i++) {
			((TextView) main.findViewById(R.id.dialer_edit)).setText("bob" + i);
			main.findViewById(R.id.dialer_button_dial).performClick();
		}
		AppStartSupport.await("five calls connected", () -> Controllers.get().phone.getCallListCopy().stream()
				.filter(call -> call.getCallState() == ECallStates.STATE_CONNECTED).count() == 5);
		Thread.sleep(31_000);
		AppStartSupport.await("the call UI", () -> shadowOf(app).peekNextStartedActivity() != null);
		mainScreen.pause(); // as on a phone, the call screen covers the main screen
		ActivityController<CallActivity> callScreen = Robolectric.buildActivity(CallActivity.class, shadowOf(app).getNextStartedActivity()).setup();
		mainScreen.stop();
		CallActivity calls = callScreen.get();
		assertNull(ShadowDialog.getLatestDialog());
		while (Controllers.get().phone.getCallCount() > 0) { // End ends the call shown, then the next one shows
			int count = Controllers.get().phone.getCallCount();
			calls.findViewById(R.id.call_screen_end_call).performClick();
			AppStartSupport.await("one call hung up", () -> Controllers.get().phone.getCallCount() < count);
		}
		assertTrue(calls.isFinishing());
		assertNull(ShadowDialog.getLatestDialog()); // proven while the main screen was stopped
		callScreen.pause();
		mainScreen.restart().resume(); // back on the main screen
		callScreen.stop().destroy();

		AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(prompt.isShowing());
		assertFalse(BriaGraph.INSTANCE.getGoodReviewDriver().wasAppRatedByUser());
		prompt.getListView().performItemClick(null, 0, 0); // rate it now
		assertFalse(prompt.isShowing());
		assertEquals("market://details?id=" + app.getPackageName(), shadowOf(app).getNextStartedActivity().getDataString());
		assertTrue(BriaGraph.INSTANCE.getGoodReviewDriver().wasAppRatedByUser()); // not asked again for this version
	}
}
