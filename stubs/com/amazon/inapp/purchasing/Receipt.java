// Stand-in for the Amazon In-App Purchasing SDK (v1) class com.amazon.inapp.purchasing.Receipt (not served here).
package com.amazon.inapp.purchasing;

/**
 * The store's proof that the user owns an item.
 */
public final class Receipt {

	private final String sku;

	public Receipt(String sku) {
		this.sku = sku;
	}

	public String getSku() {
		return sku;
	}
}
