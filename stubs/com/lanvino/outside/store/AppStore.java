// Stand-in for the app store's billing service (an outside service): it lists no prices and never
// takes a payment, so nothing is bought. Only a test's own call to setPurchasedForTest records a
// purchase; the app never calls it.
package com.lanvino.outside.store;

import android.content.Context;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class AppStore {

	/** Told, on the thread of the change, whenever the set of purchased products changes. */
	public interface PurchasesListener {
		void onPurchasesChanged();
	}

	private static final AppStore sInstance = new AppStore();

	private final Set<String> mPurchased = ConcurrentHashMap.newKeySet();
	private final List<PurchasesListener> mListeners = new CopyOnWriteArrayList<>();

	private AppStore() {
	}

	public static AppStore get() {
		return sInstance;
	}

	public void addListener(PurchasesListener listener) {
		mListeners.add(listener);
	}

	public void removeListener(PurchasesListener listener) {
		mListeners.remove(listener);
	}

	public boolean isPurchased(String productId) {
		return mPurchased.contains(productId);
	}

	/** The product's localized price, or null when the store does not list it. */
	public String getPrice(String productId) {
		return null;
	}

	/**
	 * Shows the store's purchase flow for the product.
	 * @return whether the product was paid for; the stand-in never takes payment
	 */
	public boolean purchase(Context context, String productId) {
		return false;
	}

	/** For tests only: records (or withdraws) a purchase as if the store had confirmed it. */
	public void setPurchasedForTest(String productId, boolean purchased) {
		boolean changed = purchased ? mPurchased.add(productId) : mPurchased.remove(productId);
		if (changed) {
			for (PurchasesListener listener : mListeners) {
				listener.onPurchasesChanged();
			}
		}
	}
}
