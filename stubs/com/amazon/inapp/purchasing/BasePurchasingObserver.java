// Stand-in for the Amazon In-App Purchasing SDK (v1) class com.amazon.inapp.purchasing.BasePurchasingObserver (not served here).
package com.amazon.inapp.purchasing;

import android.content.Context;

/**
 * An observer that ignores every response; subclasses override those they handle.
 */
public abstract class BasePurchasingObserver implements PurchasingObserver {

	public BasePurchasingObserver(Context context) {
	}

	public void onGetUserIdResponse(GetUserIdResponse response) {
	}

	public void onPurchaseResponse(PurchaseResponse response) {
	}

	public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
	}
}
