// Stand-in for the Amazon In-App Purchasing SDK (v1) class com.amazon.inapp.purchasing.PurchasingManager (not served here).
// It stands for a store that answers unpaid: a purchase request fails and the user owns nothing.
package com.amazon.inapp.purchasing;

import android.os.Handler;
import android.os.Looper;

import java.util.Collections;

public final class PurchasingManager {

	private static final String USER_ID = "local-user";

	private static PurchasingObserver observer;
	private static int lastRequestId;

	private PurchasingManager() {
	}

	/** Responses go to the observer registered last. */
	public static void registerObserver(PurchasingObserver purchasingObserver) {
		observer = purchasingObserver;
	}

	public static String initiateGetUserIdRequest() {
		final String requestId = nextRequestId();
		deliver(new Delivery() {
			public void to(PurchasingObserver o) {
				o.onGetUserIdResponse(new GetUserIdResponse(requestId,
						GetUserIdResponse.GetUserIdRequestStatus.SUCCESSFUL, USER_ID));
			}
		});
		return requestId;
	}

	/** No payment can be taken, so the purchase fails and comes with no receipt. */
	public static String initiatePurchaseRequest(String sku) {
		final String requestId = nextRequestId();
		deliver(new Delivery() {
			public void to(PurchasingObserver o) {
				o.onPurchaseResponse(new PurchaseResponse(requestId, USER_ID,
						PurchaseResponse.PurchaseRequestStatus.FAILED, null));
			}
		});
		return requestId;
	}

	/** The user has bought nothing, so the updates hold no receipt and nothing revoked. */
	public static String initiatePurchaseUpdatesRequest(Offset offset) {
		final String requestId = nextRequestId();
		deliver(new Delivery() {
			public void to(PurchasingObserver o) {
				o.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(requestId, USER_ID,
						PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus.SUCCESSFUL,
						Collections.<Receipt> emptySet(), Collections.<String> emptySet()));
			}
		});
		return requestId;
	}

	private interface Delivery {
		void to(PurchasingObserver o);
	}

	private static synchronized String nextRequestId() {
		return String.valueOf(++lastRequestId);
	}

	// Like the store's, the answer comes later on the main thread.
	private static void deliver(final Delivery delivery) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				PurchasingObserver o = observer;
				if (o != null) {
					delivery.to(o);
				}
			}
		});
	}
}
