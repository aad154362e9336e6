// Stand-in for the Amazon In-App Purchasing SDK (v1) class com.amazon.inapp.purchasing.PurchasingObserver (not served here).
package com.amazon.inapp.purchasing;

public interface PurchasingObserver {

	void onGetUserIdResponse(GetUserIdResponse response);

	void onPurchaseResponse(PurchaseResponse response);

	void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response);
}
