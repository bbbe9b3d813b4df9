/*
 * Answers licensing questions from two sources: a verdict requested once from the licence server
 * in onStartCtrl, and purchases known to the billing controller. onStartCtrl must run before
 * isLicensed or checkFeature, because both read the billing actions that it stores. The server is
 * asked only when no paid subscription is active, and a refusal is passed to the observers.
 */
package com.lanvino.common.controller.license;

import android.content.Context;
import android.support.annotation.NonNull;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.RCtrlBase;
import com.lanvino.common.controller.billing.EBillingItem;
import com.lanvino.common.controller.billing.IBillingCtrlActions;
import com.lanvino.common.controller.license.features.EFeature;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.outside.licensing.LicenseServer;

/**
 * Decides whether the app is licensed: by the licence server's grant, asked once at start, or,
 * when the build's licence is a store subscription, by a paid subscription. Observers hear when
 * the server refuses.
 */
public class LicenseController extends RCtrlBase<ILicenseCtrlObserver, ILicenseCtrlActions> implements ILicenseCtrlActions {

	private static final String TAG = "LicenseController";

	private IBillingCtrlActions mBilling;
	/**
	 * Null until requested, and stays null when an active subscription made the request
	 * unnecessary; volatile, so other threads see it once set.
	 */
	private volatile LicenseServer.Verdict mVerdict;

	public LicenseController(@NonNull Context context) {
		super(context);
	}

	@Override
	public void onStartCtrl(IController controller) {
		super.onStartCtrl(controller);
		mBilling = controller.getBillingCtrl().getEvents();

		if (!isSubscribed()) {
			// The package name and a hashed device id identify this installation to the server.
			mVerdict = LicenseServer.requestLicense(getContext().getPackageName(), Utils.System.getHashedDeviceId(getContext()));
			if (!mVerdict.isGranted()) {
				Log.w(TAG, "licence not allowed: " + mVerdict.getReason());
				notifyObserver(ILicenseCtrlObserver::onLicenseNotAllowed);
			}
		}
	}

	@Override
	public boolean isLicensed() {
		// Read once into a local, so the null check and the calls use the same verdict.
		LicenseServer.Verdict verdict = mVerdict;
		return (verdict != null && verdict.isGranted()) || isSubscribed();
	}

	@Override
	public boolean checkFeature(EFeature feature) {
		LicenseServer.Verdict verdict = mVerdict;
		// A feature needs a granted verdict that names it; only IMPS can also be bought in the
		// store.
		return (verdict != null && verdict.isGranted() && verdict.grants(feature.name()))
				|| (feature == EFeature.IMPS && mBilling.isPurchased(EBillingItem.IMPSFeature));
	}

	private boolean isSubscribed() {
		// Both purchase checks count only when the billing controller enables subscription
		// licensing.
		return mBilling.isSubscriptionLicensingEnabled()
				&& (mBilling.isPurchased(EBillingItem.SubscriptionLicenseMonthly) || mBilling.isPurchased(EBillingItem.SubscriptionLicenseAnnual));
	}

	@Override
	public ILicenseCtrlActions getEvents() {
		return this;
	}
}
