package com.lanvino.common;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.Toolbar;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState;
import com.lanvino.common.controller.billing.EBillingItem;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.AccountTemplate;
import com.lanvino.common.controller.settings.branding.EAccTemplateType;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.modules.framework.ComponentLifecycle;
import com.lanvino.common.uiframework.helpers.ProximityManager;
import com.lanvino.common.uireusable.wizard.WizardManager;
import com.lanvino.outside.store.AppStore;
import com.lanvino.voip.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

/** The app as Robolectric starts it from the manifest, and waiting on the start's background threads. */
public final class AppStartSupport {

	public static final int C_APP = 1;
	public static final int C_CONTROLLER = 8;
	public static final int C_CONTROLLER_READY = 8388616;

	private AppStartSupport() {
	}

	/**
	 * The app as installed where the user granted READ_PHONE_STATE on an earlier run: the system's grant is in place
	 * when the process starts. robolectric.properties starts it for each test that names no application of its own.
	 */
	public static class EarlierRunApp extends BriaApplication {
		@Override
		public void onCreate() {
			shadowOf(this).grantPermissions(Manifest.permission.READ_PHONE_STATE);
			super.onCreate();
		}
	}

	/**
	 * The app as installed where the user bought the licence and IM & presence on an earlier run: the store has them when
	 * the process starts, before the controllers read them (PresenceController reads IM & presence once, at its start).
	 */
	public static class ImPresenceBoughtApp extends EarlierRunApp {
		@Override
		public void onCreate() {
			AppStore.get().setPurchasedForTest(EBillingItem.SubscriptionLicenseAnnual.getProductId(), true);
			AppStore.get().setPurchasedForTest(EBillingItem.IMPSFeature.getProductId(), true);
			super.onCreate();
		}
	}

	/** A brand's app with BroadWorks: the feature is on before the start, which makes the BroadWorks module by it. */
	public static class BroadWorksBrandApp extends EarlierRunApp {
		@Override
		public void onCreate() {
			Settings.get(this).set(ESetting.FeatureBroadWorks, true);
			super.onCreate();
		}
	}

	/** A brand's app with Genband and IM & presence on (and bought) before the start, which makes the Genband module and reads presence by them. */
	public static class GenbandBrandApp extends ImPresenceBoughtApp {
		@Override
		public void onCreate() {
			Settings.get(this).set(ESetting.FeatureGenband, true);
			Settings.get(this).set(ESetting.ImPresence, true);
			super.onCreate();
		}
	}

	/** The started app, after the user accepted the licence agreement and granted READ_PHONE_STATE (on an earlier run, see {@link EarlierRunApp}), the controllers are ready on the SIP stack and the non-critical components run. */
	public static BriaApplication startedApp() {
		BriaApplication app = (BriaApplication) RuntimeEnvironment.getApplication();
		WizardManager.setEulaAccepted(app);
		await("controllers ready on the SIP stack",
				() -> ComponentLifecycle.INSTANCE.getLastState(C_CONTROLLER_READY) == 3);
		await("non-critical components", () -> ProximityManager.getInstance() != null);
		return app;
	}

	/** Creates the service the started app asked for, as the system would (Robolectric creates none by itself). */
	public static void createStartedService(Application app) throws ClassNotFoundException {
		Intent service = shadowOf(app).getNextStartedService();
		Robolectric.buildService(Class.forName(service.getComponent().getClassName()).asSubclass(Service.class), service).create();
	}

	/** A generic SIP account user@example.com with the password "secret", for a test to add to. */
	public static AccountTemplate sipTemplate(String user) {
		AccountTemplate template = new AccountTemplate("test", EAccountType.Sip, EAccTemplateType.Generic);
		template.set(EAccountSetting.UserName, user);
		template.set(EAccountSetting.Domain, "example.com");
		template.set(EAccountSetting.Password, "secret");
		return template;
	}

	/** alice@example.com as a SIP account of the started app, enabled and registered over the SDK stand-in (the app licensed first). */
	public static Account registeredAlice() {
		Account alice = Controllers.get().accounts.createAccount(sipTemplate("alice")).account;
		Controllers.get().accounts.enableAccount(alice);
		await("alice registered", () -> alice.getState() == ERegistrationState.Registered);
		return alice;
	}

	/** Presses an item of the main screen's menu (sign out, exit) as a user does: the call log tab, then the item in its toolbar's overflow. */
	public static boolean pressMainMenu(Activity main, int item) {
		main.findViewById(R.id.main_tab_history).performClick();
		Toolbar toolbar = main.findViewById(R.id.screen_toolbar);
		assertTrue(toolbar.isShown() && toolbar.showOverflowMenu() && toolbar.getMenu().findItem(item).isVisible());
		return toolbar.getMenu().performIdentifierAction(item, 0);
	}

	/** Runs the main looper while the start's threads work, until the condition holds (at most 20 s). */
	public static void await(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20_000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}
