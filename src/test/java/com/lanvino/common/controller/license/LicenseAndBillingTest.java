/*
 * Runs the real settings, billing and licence controllers against an IController proxy that hands
 * out only those three. Observers record each callback as a string in mHeard. The controllers are
 * started in the order settings, billing, licence, and the observers are attached before that, so
 * start-up callbacks are caught too. The first test checks what starting alone produced; the
 * second buys items through AppStore.get().setPurchasedForTest and checks that the callbacks and
 * the licence follow. tearDown stops the controllers in reverse order, sets every item back to
 * unpaid and destroys the settings, so each test starts unpaid.
 */
package com.lanvino.common.controller.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.billing.BillingCtrl;
import com.lanvino.common.controller.billing.EBillingItem;
import com.lanvino.common.controller.billing.IBillingCtrlObserver;
import com.lanvino.common.controller.license.features.EFeature;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.SettingsCtrl;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.outside.store.AppStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The licence and the store, started the way Controller starts them (settings, billing, then
 * licence): the licence server refuses and the store answers unpaid; a purchase (which only a
 * test can make) reaches the billing observers and licenses the app.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class LicenseAndBillingTest {

	private Context mContext;
	private SettingsCtrl mSettings;
	private BillingCtrl mBilling;
	private LicenseController mLicense;
	/**
	 * Callbacks in the order they came, which both tests compare in full or by index.
	 */
	private final List<String> mHeard = new ArrayList<>();

	/**
	 * Kept in fields for the whole test, because they are attached through attachWeakObserver.
	 */
	private final ILicenseCtrlObserver mLicenseObserver = new ILicenseCtrlObserver() {
		@Override
		public void onLicenseNotAllowed() {
			mHeard.add("licence not allowed");
		}

		@Override
		public void onSdkLicenseValidateFailure(String verificationResult, String remoteDnsPrefix) {
			mHeard.add("SDK licence failure");
		}
	};

	private final IBillingCtrlObserver mBillingObserver = new IBillingCtrlObserver() {
		@Override
		public void onInitialisationFinished() {
			mHeard.add("billing ready");
		}

		@Override
		public void onSubscriptionStateChanged() {
			mHeard.add("subscription changed");
		}

		@Override
		public void onItemPurchasedStateChange(EBillingItem item, boolean isPurchased) {
			mHeard.add(item + (isPurchased ? " bought" : " not bought"));
		}

		@Override
		public void onBillingNotificationPending() {
			mHeard.add("notification pending");
		}
	};

	@Before
	public void setUp() {
		mContext = RuntimeEnvironment.getApplication();
		mSettings = new SettingsCtrl(mContext);
		mBilling = new BillingCtrl(mContext);
		mLicense = new LicenseController(mContext);
		// Answers the three getters by name; any other call, Object's included, throws with the
		// method's name, so a controller that reaches for anything else fails the test.
		IController controller = (IController) Proxy.newProxyInstance(IController.class.getClassLoader(), new Class[]{IController.class},
				(proxy, method, args) -> {
					switch (method.getName()) {
						case "getSettingsCtrl": return mSettings;
						case "getBillingCtrl": return mBilling;
						case "getLicenseCtrl": return mLicense;
					}
					throw new UnsupportedOperationException(method.getName());
				});
		// Attached before onStartCtrl, so "billing ready" and "licence not allowed", heard during
		// start-up, are recorded.
		mBilling.getObservable().attachWeakObserver(mBillingObserver);
		mLicense.getObservable().attachWeakObserver(mLicenseObserver);
		mSettings.onStartCtrl(controller);
		mBilling.onStartCtrl(controller);
		mLicense.onStartCtrl(controller);
	}

	@After
	public void tearDown() {
		// Stopped in reverse of the start order.
		mLicense.onDestroyCtrl();
		mBilling.onDestroyCtrl();
		mSettings.onDestroyCtrl();
		// Every item is set back to unpaid, so a purchase made in one test does not reach the
		// next.
		for (EBillingItem item : EBillingItem.values()) {
			AppStore.get().setPurchasedForTest(item.getProductId(), false);
		}
		Settings.get(mContext).destroy();
	}

	@Test
	public void theLicenceServerRefusesAndTheStoreTakesNoPayment() {
		// Start-up alone gives exactly these two callbacks, billing first, and leaves the app
		// unlicensed with no store info for the monthly item.
		assertEquals(Arrays.asList("billing ready", "licence not allowed"), mHeard);
		assertFalse(mLicense.isLicensed());
		assertFalse(mLicense.checkFeature(EFeature.IMPS));
		assertTrue(mBilling.isSubscriptionLicensingEnabled());
		assertNull(mBilling.getInfo(EBillingItem.SubscriptionLicenseMonthly));

		// A purchase through the controller buys nothing and adds no callback: mHeard stays at 2.
		mBilling.purchase(EBillingItem.SubscriptionLicenseMonthly, mContext);

		assertFalse(mBilling.isPurchased(EBillingItem.SubscriptionLicenseMonthly));
		assertFalse(mLicense.isLicensed());
		assertEquals(2, mHeard.size());
	}

	@Test
	public void aPaidSubscriptionLicensesTheAppAndABoughtFeatureIsGranted() {
		// Drops the two start-up callbacks, so the indexes below count from 0.
		mHeard.clear();

		AppStore.get().setPurchasedForTest(EBillingItem.SubscriptionLicenseAnnual.getProductId(), true);

		// Paying the annual subscription gives the item callback, then the subscription change,
		// licenses the app and sets BillingWasSubscribed; IMPS is still refused until its own item
		// is bought.
		assertEquals(Arrays.asList("SubscriptionLicenseAnnual bought", "subscription changed"), mHeard);
		assertTrue(mLicense.isLicensed());
		assertTrue(mSettings.getBool(ESetting.BillingWasSubscribed));
		assertFalse(mLicense.checkFeature(EFeature.IMPS));

		AppStore.get().setPurchasedForTest(EBillingItem.IMPSFeature.getProductId(), true);

		// The feature purchase adds exactly one callback, at index 2, with no second subscription
		// change.
		assertEquals("IMPSFeature bought", mHeard.get(2));
		assertEquals(3, mHeard.size());
		assertTrue(mLicense.checkFeature(EFeature.IMPS));
	}
}
