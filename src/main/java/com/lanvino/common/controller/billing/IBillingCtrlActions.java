package com.lanvino.common.controller.billing;

import android.content.Context;

public interface IBillingCtrlActions {
	/**
	 * @return true when the app's licence is a store subscription (SubscriptionLicenseMonthly or
	 * SubscriptionLicenseAnnual)
	 */
	boolean isSubscriptionLicensingEnabled();

	boolean isPurchased(EBillingItem item);

	/**
	 * @return what the store lists for the item, or null when the store does not list it
	 */
	BillingItemInfo getInfo(EBillingItem item);

	/**
	 * Starts the store's purchase flow. Observers hear onItemPurchasedStateChange once the store
	 * confirms the purchase.
	 */
	void purchase(EBillingItem item, Context context);
}
