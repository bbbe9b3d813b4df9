/*
 * Walks the started app through the first-run and upgrade wizard. Each test sets the subscription
 * through AppStore's test purchase and the wizard's stored preferences before it builds
 * activities. It then drives pages by clicking the wizard's left and right buttons and reads the
 * current screen from the screen manager. setUp starts the app and its service and shuts down
 * presenters that are left over, so each test builds fresh wizards.
 */
package com.lanvino.voip.ui.wizard;

import com.lanvino.outside.store.AppStore;
import com.lanvino.common.controller.billing.EBillingItem;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.TextView;

import com.lanvino.common.AppStartSupport;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.uireusable.wizard.WizardManager;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.main.MainActivity;
import com.lanvino.voip.ui.wizard.screens.EulaScreen;
import com.lanvino.voip.ui.wizard.screens.MicrophonePermissionScreen;
import com.lanvino.voip.ui.wizard.screens.SubscriptionIntroScreen;
import com.lanvino.voip.ui.wizard.screens.SubscriptionScreen;
import com.lanvino.voip.ui.wizard.screens.WhatsNewScreen;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** The first-run and upgrade wizard in the started app; runs in a JVM of its own (see pom). */
@RunWith(RobolectricTestRunner.class)
public class BriaApplicationWizardTest {

	/**
	 * The started application, shared by setUp and the tests for preferences and permission
	 * grants.
	 */
	private Application mApp;

	@Before
	public void setUp() throws Exception {
		mApp = AppStartSupport.startedApp();
		AppStartSupport.createStartedService(mApp);
		// presenters outlive activities in the graph: none of an earlier test's wizard is left
		BriaGraph.INSTANCE.getPresenterManager().shutdown();
	}

	/** A first run after an upgrade: agreement, microphone and What's New, then the main activity. */
	@Test
	public void firstRunWalksThroughTheWizardToTheMainActivity() {
		AppStore.get().setPurchasedForTest(EBillingItem.SubscriptionLicenseAnnual.getProductId(), true); // else main closes for the licence
		// Clearing drops any earlier wizard progress. A stored What's New version different from
		// the current one makes the What's New page part of the run.
		mApp.getSharedPreferences("wizard", Context.MODE_PRIVATE).edit().clear()
				.putString("whats_new_version", "an earlier version").commit();
		MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The launcher hands off to the wizard rather than showing itself, so the wizard is built
		// from that very intent.
		Intent toWizard = shadowOf(launcher).getNextStartedActivity();
		assertEquals(WizardActivity.class.getName(), toWizard.getComponent().getClassName());

		WizardActivity wizard = Robolectric.buildActivity(WizardActivity.class, toWizard).setup().get();
		assertEquals(EulaScreen.class, current(wizard).getClass());
		wizard.findViewById(R.id.wizard_page_right).performClick();
		assertEquals(MicrophonePermissionScreen.class, current(wizard).getClass());
		wizard.findViewById(R.id.wizard_page_right).performClick();
		// The right button on the microphone page asks for RECORD_AUDIO. The grant and the result
		// call that follow stand in for the user's answer, which Robolectric does not deliver by
		// itself.
		ShadowActivity.PermissionsRequest asked = shadowOf(wizard).getLastRequestedPermission();
		assertEquals(Manifest.permission.RECORD_AUDIO, asked.requestedPermissions[0]);
		shadowOf(mApp).grantPermissions(Manifest.permission.RECORD_AUDIO);
		wizard.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
		assertEquals(WhatsNewScreen.class, current(wizard).getClass());
		wizard.findViewById(R.id.wizard_page_right).performClick(); // next: the chat rooms page
		// The chat rooms page is the last one, so its right button reads Done.
		assertEquals(wizard.getString(R.string.tDone), ((TextView) wizard.findViewById(R.id.wizard_page_right)).getText().toString());
		wizard.findViewById(R.id.wizard_page_right).performClick();

		assertTrue(wizard.isFinishing());
		// No wizard pages remain to be shown after Done, so the next launch goes straight to the
		// main screen.
		assertTrue(WizardManager.get(mApp, Controllers.get().settings).isEmpty());
		Intent toMain = shadowOf(wizard).getNextStartedActivity();
		MainActivity main = Robolectric.buildActivity(MainActivity.class, toMain).setup().get();
		// A main activity that is not finishing and shows the dial button proves the licence check
		// passed.
		assertTrue(!main.isFinishing() && main.findViewById(R.id.dialer_button_dial) != null);
	}

	/** The subscription lapsing while the wizard shows a page: back between pages it starts over, now with the subscription pages. */
	@Test
	public void aSubscriptionLapsingInTheWizardBringsTheSubscriptionPages() {
		String annual = EBillingItem.SubscriptionLicenseAnnual.getProductId();
		AppStore.get().setPurchasedForTest(annual, true);
		mApp.getSharedPreferences("wizard", Context.MODE_PRIVATE).edit().putString("whats_new_version", "an earlier version").commit();
		MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
		WizardActivity wizard = Robolectric.buildActivity(WizardActivity.class, shadowOf(launcher).getNextStartedActivity()).setup().get();
		assertEquals(WhatsNewScreen.class, current(wizard).getClass());
		AppStore.get().setPurchasedForTest(annual, false);
		// Delivers the lapse to the wizard before the next clicks. Without it, the subscription
		// pages would not have been added yet.
		shadowOf(Looper.getMainLooper()).idle();
		wizard.findViewById(R.id.wizard_page_right).performClick(); // next: the chat rooms page
		wizard.findViewById(R.id.wizard_page_right).performClick();
		// After the chat rooms page, the wizard starts over, and the added subscription intro
		// comes first.
		assertEquals(SubscriptionIntroScreen.class, current(wizard).getClass());
	}

	/** Sent to the wizard for a subscription, a monthly or a yearly purchase ends unpaid, and says so. */
	@Test
	public void subscribingEndsUnpaid() {
		// Built without an intent, the wizard opens on the subscription intro.
		WizardActivity wizard = Robolectric.buildActivity(WizardActivity.class).setup().get();
		wizard.findViewById(R.id.wizard_page_right).performClick(); // the intro's continue
		assertEquals(SubscriptionScreen.class, current(wizard).getClass());
		TextView status = wizard.findViewById(R.id.wizard_subscription_status);
		wizard.findViewById(R.id.wizard_page_left).performClick();
		assertEquals(wizard.getString(R.string.tSubscriptionNotPaid), status.getText().toString());
		// Clears the status, so the next assertion proves the right button set the text again
		// rather than leaving the first one.
		status.setText("");
		wizard.findViewById(R.id.wizard_page_right).performClick();
		assertEquals(wizard.getString(R.string.tSubscriptionNotPaid), status.getText().toString());
		// Both purchases leave the app unlicensed, and the wizard stays open on the subscription
		// page.
		assertTrue(!Controllers.get().license.isLicensed() && !wizard.isFinishing());
	}

	private static Object current(WizardActivity wizard) {
		return wizard.getNewScreenManager().getCurrentScreen();
	}
}
