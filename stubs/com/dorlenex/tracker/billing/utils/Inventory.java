// Stand-in for the Google Play in-app billing (v3) helper class Inventory (the store is not served here).
package com.dorlenex.tracker.billing.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * The items the store says the user owns, by SKU.
 */
public class Inventory {

	private final Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

	Inventory() {
	}

	/** The purchase of the given SKU, or null if it is not owned. */
	public Purchase getPurchase(String sku) {
		return mPurchaseMap.get(sku);
	}
}
