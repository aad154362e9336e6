// Stand-in for the Google Play in-app billing (v3) helper class Purchase (the store is not served here).
package com.dorlenex.tracker.billing.utils;

/**
 * An owned item as the store reports it. The stand-in store owns none, so it makes none.
 */
public class Purchase {

	private String mSku;
	private String mDeveloperPayload;

	public String getSku() {
		return mSku;
	}

	public String getDeveloperPayload() {
		return mDeveloperPayload;
	}

	@Override
	public String toString() {
		return "Purchase(sku: " + mSku + ")";
	}
}
