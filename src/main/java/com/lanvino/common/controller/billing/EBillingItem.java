package com.lanvino.common.controller.billing;

/**
 * What the app sells in the app store, with each item's store product id.
 */
public enum EBillingItem {
	BroadWorksFeature("broadworks_feature", false),
	IMPSFeature("imps_feature", false),
	SubscriptionLicenseMonthly("subscription_license_monthly", true),
	SubscriptionLicenseAnnual("subscription_license_annual", true);

	private final String mProductId;
	private final boolean mSubscription;

	EBillingItem(String productId, boolean subscription) {
		mProductId = productId;
		mSubscription = subscription;
	}

	public String getProductId() {
		return mProductId;
	}

	/** True for the subscriptions that license the app. */
	public boolean isSubscription() {
		return mSubscription;
	}
}
