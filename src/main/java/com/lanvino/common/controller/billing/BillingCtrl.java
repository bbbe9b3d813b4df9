package com.lanvino.common.controller.billing;

import android.content.Context;
import android.support.annotation.NonNull;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.RCtrlBase;
import com.lanvino.common.controller.coordinatedevents.CoordinatedEventType;
import com.lanvino.common.controller.license.EBaseLicenseType;
import com.lanvino.common.controller.license.LicenseUtil;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.util.Log;
import com.lanvino.outside.store.AppStore;

import java.util.EnumMap;
import java.util.Map;

/**
 * The app's side of the app store: what is bought, what the store lists, and the purchase flow.
 * Observers hear every change of an item's purchased state, on the thread the store reports it;
 * the coordinator screen open (main or wizard) hears a change of the subscription state.
 */
public class BillingCtrl extends RCtrlBase<IBillingCtrlObserver, IBillingCtrlActions> implements IBillingCtrlActions {

	private static final String TAG = "BillingCtrl";

	/** The purchased state last reported to observers, per item. */
	private final Map<EBillingItem, Boolean> mReported = new EnumMap<>(EBillingItem.class);
	private final AppStore.PurchasesListener mStoreListener = this::onStorePurchasesChanged;

	public BillingCtrl(@NonNull Context context) {
		super(context);
	}

	@Override
	public void onStartCtrl(IController controller) {
		super.onStartCtrl(controller);
		synchronized (mReported) {
			for (EBillingItem item : EBillingItem.values()) {
				mReported.put(item, isPurchased(item));
			}
		}
		AppStore.get().addListener(mStoreListener);
		notifyObserver(IBillingCtrlObserver::onInitialisationFinished);
	}

	@Override
	public void onDestroyCtrl() {
		AppStore.get().removeListener(mStoreListener);
		super.onDestroyCtrl();
	}

	@Override
	public boolean isSubscriptionLicensingEnabled() {
		return LicenseUtil.getAppBaseLicenseType(getContext()) == EBaseLicenseType.eAndroidMarket;
	}

	@Override
	public boolean isPurchased(EBillingItem item) {
		return AppStore.get().isPurchased(item.getProductId());
	}

	@Override
	public BillingItemInfo getInfo(EBillingItem item) {
		String price = AppStore.get().getPrice(item.getProductId());
		return price == null ? null : new BillingItemInfo(price);
	}

	@Override
	public void purchase(EBillingItem item, Context context) {
		if (!AppStore.get().purchase(context, item.getProductId())) {
			Log.i(TAG, "purchase: " + item + " not paid");
		}
	}

	private void onStorePurchasesChanged() {
		boolean subscriptionChanged = false;
		boolean subscribed = false;
		for (EBillingItem item : EBillingItem.values()) {
			boolean purchased = isPurchased(item);
			Boolean reported;
			synchronized (mReported) {
				reported = mReported.put(item, purchased);
			}
			if (reported == null || reported != purchased) {
				Log.i(TAG, "purchased state of " + item + ": " + purchased);
				notifyObserver(observer -> observer.onItemPurchasedStateChange(item, purchased));
				subscriptionChanged |= item.isSubscription();
			}
			subscribed |= item.isSubscription() && purchased;
		}

		if (subscriptionChanged) {
			// Remembered so that a later start does not send the user back to the subscription
			// wizard while the store cannot be reached.
			if (subscribed) {
				getController().getSettingsCtrl().getEvents().set(ESetting.BillingWasSubscribed, true);
			}
			notifyObserver(IBillingCtrlObserver::onSubscriptionStateChanged);
			sendCoordinatedEvent(CoordinatedEventType.COORDINATED_SUBSCRIPTION_STATE_CHANGED, null);
		}
	}

	@Override
	public IBillingCtrlActions getEvents() {
		return this;
	}
}
