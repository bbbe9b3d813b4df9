package com.lanvino.common.controller.billing;

import com.lanvino.common.controller.IRealCtrlObserver;

public interface IBillingCtrlObserver extends IRealCtrlObserver {
	/** The store connection is up and the purchases are known. */
	void onInitialisationFinished();

	/** A licensing subscription was bought or ended. */
	void onSubscriptionStateChanged();

	void onItemPurchasedStateChange(EBillingItem item, boolean isPurchased);

	/** The store holds a notice for the user about a purchase. */
	void onBillingNotificationPending();
}
