/*
 * Drives the subscription wizard step: it shows prices from the billing controller, starts monthly
 * or annual purchases, and fires SUBSCRIBED once the license controller reports a license. The
 * billing observer is attached in onSubscribe and detached in onUnsubscribe, so purchase results
 * reach the screen only while it is subscribed. SUBSCRIBED can come from onSubscribe, from a
 * subscribe call made while already licensed, or from the observer after a purchase.
 */
package com.lanvino.voip.ui.wizard.presenters;

import android.content.Context;
import android.support.annotation.MainThread;

import com.lanvino.common.controller.billing.BillingItemInfo;
import com.lanvino.common.controller.billing.EBillingItem;
import com.lanvino.common.controller.billing.IBillingCtrlObserver;
import com.lanvino.common.uiframework.presenters.AbstractPresenter;
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum;
import com.lanvino.common.util.Log;

public class SubscriptionPresenter extends AbstractPresenter{ 
	
	private static final String TAG = "SubscriptionPresenter";
	
	public enum Events implements IPresenterEventTypeEnum {
		SUBSCRIBED;
	}

	@Override
	@MainThread
	protected void onSubscribe() {
		super.onSubscribe();
		mObservables.billing.attachWeakObserver(mBillingCtrlObserver);
		// Covers a license held before the screen subscribed, so the screen learns of it without
		// waiting for a purchase event.
		if (isSubscribed()) {
			firePresenterEvent(Events.SUBSCRIBED);
		}
	}

	@Override
	@MainThread
	protected void onUnsubscribe() {
		mObservables.billing.detachObserver(mBillingCtrlObserver);
		super.onUnsubscribe();
	}

	public String getPriceMonthly() {
		// Falls back to the fixed "$0.99" both when subscription licensing is disabled and when
		// getInfo returns null; only the null case logs a warning.
		if (mControllers.billing.isSubscriptionLicensingEnabled()) {
			BillingItemInfo bi = mControllers.billing.getInfo(EBillingItem.SubscriptionLicenseMonthly);
			if (bi != null) {
				return bi.getPrice();
			} else {
				Log.w(TAG, "Could not retrieve item info for item: SubscriptionLicenseMonthly");
				return "$0.99";
			}
		}
		return "$0.99";
	}

	public String getPriceYearly() {
		// Same fallback pattern as the monthly price, using "$9.99" for the annual item.
		if (mControllers.billing.isSubscriptionLicensingEnabled()) {
			BillingItemInfo bi = mControllers.billing.getInfo(EBillingItem.SubscriptionLicenseAnnual);
			if (bi != null) {
				return bi.getPrice();
			} else {
				Log.w(TAG, "Could not retrieve item info for item: SubscriptionLicenseAnnual");
				return "$9.99";
			}
		}
		return "$9.99";
	}

	public void subscribeMonthly(Context context) {
		// When already licensed, no purchase starts and SUBSCRIBED fires at once; otherwise the
		// outcome arrives later through mBillingCtrlObserver.
		if (!isSubscribed()) {
			mControllers.billing.purchase(EBillingItem.SubscriptionLicenseMonthly, context);
		} else {
			firePresenterEvent(Events.SUBSCRIBED);
		}
	}

	public void subscribeYearly(Context context) {
		if (!isSubscribed()) {
			mControllers.billing.purchase(EBillingItem.SubscriptionLicenseAnnual, context);
		} else {
			firePresenterEvent(Events.SUBSCRIBED);
		}
	}

	public boolean isSubscribed() {
		return mControllers.license.isLicensed();
	}

	/**
	 * The same instance is attached in onSubscribe and detached in onUnsubscribe, so it is held in
	 * a field rather than created per call.
	 */
	private IBillingCtrlObserver mBillingCtrlObserver = new IBillingCtrlObserver() {

		@Override
		public void onInitialisationFinished() {
		}

		@Override
		public void onItemPurchasedStateChange(EBillingItem eBillingItem, boolean isPurchased) {
			// Checks the license rather than the item or isPurchased flag, so a purchased-state
			// change fires SUBSCRIBED only once a license exists.
			if (isSubscribed()) {
				firePresenterEvent(Events.SUBSCRIBED);
			}
		}

		@Override
		public void onSubscriptionStateChanged() {
		}

		@Override
		public void onBillingNotificationPending() {
		}
	};
}
