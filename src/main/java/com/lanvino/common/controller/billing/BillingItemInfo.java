package com.lanvino.common.controller.billing;

/**
 * What the store lists for one item.
 */
public class BillingItemInfo {

	private final String mPrice;

	public BillingItemInfo(String price) {
		mPrice = price;
	}

	/** The store's localized price. */
	public String getPrice() {
		return mPrice;
	}
}
