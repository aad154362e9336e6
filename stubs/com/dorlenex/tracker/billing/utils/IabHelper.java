// Stand-in for the Google Play in-app billing (v3) helper class IabHelper (the store is not served here).
// It stands for a store that answers unpaid: setup succeeds, the inventory holds no purchase and a
// purchase flow ends without one.
package com.dorlenex.tracker.billing.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class IabHelper {

	public static final int BILLING_RESPONSE_RESULT_OK = 0;

	public static final int IABHELPER_USER_CANCELLED = -1005;
	public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;

	public static final String RESPONSE_CODE = "RESPONSE_CODE";

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	private static final String TAG = "IabHelper";

	private final Handler mHandler = new Handler(Looper.getMainLooper());

	private boolean mDebugLog = false;
	private boolean mDisposed = false;

	// The purchase flow that is waiting for its activity result.
	private int mRequestCode;
	private OnIabPurchaseFinishedListener mPurchaseListener;

	public IabHelper(Context ctx, String base64PublicKey) {
	}

	public void enableDebugLogging(boolean enable) {
		mDebugLog = enable;
	}

	public void startSetup(final OnIabSetupFinishedListener listener) {
		logDebug("Starting in-app billing setup.");
		post(new Runnable() {
			public void run() {
				listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
			}
		});
	}

	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
		logDebug("Querying owned items.");
		post(new Runnable() {
			public void run() {
				listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."),
						new Inventory());
			}
		});
	}

	/**
	 * There is no store screen to show: the flow closes at once as if the user had cancelled it,
	 * and the result comes back through handleActivityResult with the request code given here.
	 */
	public void launchPurchaseFlow(Activity act, String sku, final int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) {
		logDebug("Launching buy intent for " + sku + ". Request code: " + requestCode);
		mRequestCode = requestCode;
		mPurchaseListener = listener;
		post(new Runnable() {
			public void run() {
				handleActivityResult(requestCode, Activity.RESULT_CANCELED, null);
			}
		});
	}

	/**
	 * Ends the purchase flow started with this request code; any other result is not ours.
	 * The stand-in store hands out no purchase, so every flow ends with a failure.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != mRequestCode || mPurchaseListener == null) {
			return false;
		}
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		mPurchaseListener = null;

		int responseCode = data == null ? BILLING_RESPONSE_RESULT_OK : data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
		IabResult result;
		if (resultCode == Activity.RESULT_CANCELED) {
			result = new IabResult(IABHELPER_USER_CANCELLED, "User canceled.");
		} else if (responseCode != BILLING_RESPONSE_RESULT_OK) {
			result = new IabResult(responseCode, "Problem purchasing item.");
		} else {
			result = new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "No purchase data in the store's answer.");
		}
		logDebug("Purchase flow ended: " + result);
		listener.onIabPurchaseFinished(result, null);
		return true;
	}

	public void dispose() {
		logDebug("Disposing.");
		mDisposed = true;
		mPurchaseListener = null;
	}

	// Answers arrive later on the main thread, as the store's do; none after dispose().
	private void post(final Runnable r) {
		mHandler.post(new Runnable() {
			public void run() {
				if (!mDisposed) {
					r.run();
				}
			}
		});
	}

	private void logDebug(String msg) {
		if (mDebugLog) {
			Log.d(TAG, msg);
		}
	}
}
