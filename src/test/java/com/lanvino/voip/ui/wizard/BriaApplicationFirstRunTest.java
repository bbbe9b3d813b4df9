package com.lanvino.voip.ui.wizard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;

import com.lanvino.common.AppStartSupport;
import com.lanvino.common.BriaApplication;
import com.lanvino.common.controller.billing.EBillingItem;
import com.lanvino.common.modules.framework.ComponentLifecycle;
import com.lanvino.outside.store.AppStore;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.main.MainActivity;
import com.lanvino.voip.ui.wizard.screens.MicrophonePermissionScreen;
import com.lanvino.voip.ui.wizard.screens.PhoneStateScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

/** A true first run: the app as installed, nothing accepted or granted yet (a JVM of its own, see pom). */
@RunWith(RobolectricTestRunner.class)
@Config(application = BriaApplication.class)
public class BriaApplicationFirstRunTest {

	/**
	 * Phone state skipped in the first run's wizard leaves the SIP stack waiting: the launcher's next hand-over
	 * to the wizard asks for it again, and granted there it reaches the stack: once subscribed, an account registers.
	 */
	@Test
	public void phoneStateSkippedIsAskedAgainAndGrantedStartsTheSipStack() throws Exception {
		BriaApplication app = (BriaApplication) RuntimeEnvironment.getApplication();
		AppStartSupport.await("the service asked for", () -> shadowOf(app).peekNextStartedService() != null);
		AppStartSupport.createStartedService(app);
		MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
		WizardActivity wizard = Robolectric.buildActivity(WizardActivity.class, shadowOf(launcher).getNextStartedActivity()).setup().get();
		wizard.findViewById(R.id.wizard_page_right).performClick(); // the agreement accepted
		assertEquals(PhoneStateScreen.class, wizard.getNewScreenManager().getCurrentScreen().getClass());
		wizard.findViewById(R.id.wizard_page_left).performClick(); // skipped
		assertEquals(MicrophonePermissionScreen.class, wizard.getNewScreenManager().getCurrentScreen().getClass());
		wizard.findViewById(R.id.wizard_page_left).performClick();
		AppStore.get().setPurchasedForTest(EBillingItem.SubscriptionLicenseAnnual.getProductId(), true);
		MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(wizard).getNextStartedActivity()).setup().get();
		assertTrue(!main.isFinishing() && main.findViewById(R.id.dialer_button_dial) != null); // the wizard's hand-on keeps to the main screen

		launcher = Robolectric.buildActivity(MainActivity.class).setup().get(); // the launcher opened again
		wizard = Robolectric.buildActivity(WizardActivity.class, shadowOf(launcher).getNextStartedActivity()).setup().get();
		assertEquals(PhoneStateScreen.class, wizard.getNewScreenManager().getCurrentScreen().getClass());
		wizard.findViewById(R.id.wizard_page_right).performClick();
		ShadowActivity.PermissionsRequest asked = shadowOf(wizard).getLastRequestedPermission();
		assertEquals(Manifest.permission.READ_PHONE_STATE, asked.requestedPermissions[0]);
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		wizard.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
		AppStartSupport.await("controllers ready on the SIP stack",
				() -> ComponentLifecycle.INSTANCE.getLastState(AppStartSupport.C_CONTROLLER_READY) == 3);
		AppStartSupport.registeredAlice();
	}
}
