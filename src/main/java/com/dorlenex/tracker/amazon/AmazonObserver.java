/*
 * Keeps the full-version purchase as one boolean in the private preferences file amazon.cfg, keyed
 * by the SKU. A successful user-id answer or an already-entitled purchase answer starts a
 * purchase-updates request from the beginning. A successful purchase or an update receipt for the
 * SKU sets the flag, a revocation in the updates clears it, and isFullVersion reads it back, false
 * until first set.
 */
package com.dorlenex.tracker.amazon;

import android.content.Context;
import android.content.SharedPreferences;

import com.amazon.inapp.purchasing.BasePurchasingObserver;
import com.amazon.inapp.purchasing.GetUserIdResponse;
import com.amazon.inapp.purchasing.Offset;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.Receipt;

/**
 * Takes the Amazon store's answers for the full version and keeps them in the preferences, because
 * Helper.isFullVersion asks a new instance each time.
 */
public class AmazonObserver extends BasePurchasingObserver {

	/**
	 * Both the product id that receipts and revocations are matched against and the preference key
	 * of the flag.
	 */
	private static final String PREMIUM_SKU = "full_run_001";

	private SharedPreferences settings;

	public AmazonObserver(Context context) {
		super(context);
		settings = context.getApplicationContext().getSharedPreferences("amazon.cfg", Context.MODE_PRIVATE);
	}

	public boolean isFullVersion() {
		return settings.getBoolean(PREMIUM_SKU, false);
	}

	@Override
	public void onGetUserIdResponse(GetUserIdResponse response) {
		// With the user known, the store lists what he has bought
		if (response.getUserIdRequestStatus() == GetUserIdResponse.GetUserIdRequestStatus.SUCCESSFUL) {
			PurchasingManager.initiatePurchaseUpdatesRequest(Offset.BEGINNING);
		}
	}

	@Override
	public void onPurchaseResponse(PurchaseResponse response) {
		switch (response.getPurchaseRequestStatus()) {
		case SUCCESSFUL:
			Receipt receipt = response.getReceipt();
			if (receipt != null && PREMIUM_SKU.equals(receipt.getSku())) {
				setFullVersion(true);
			}
			break;
		case ALREADY_ENTITLED:
			// The answer names no item, the purchase updates do
			PurchasingManager.initiatePurchaseUpdatesRequest(Offset.BEGINNING);
			break;
		default:
			break;
		}
	}

	@Override
	public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
		if (response.getPurchaseUpdatesRequestStatus() != PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus.SUCCESSFUL) {
			return;
		}
		for (Receipt receipt : response.getReceipts()) {
			if (PREMIUM_SKU.equals(receipt.getSku())) {
				setFullVersion(true);
			}
		}
		// Checked after the receipts, so a revocation in the same answer wins and the flag ends up
		// false.
		if (response.getRevokedSkus().contains(PREMIUM_SKU)) {
			setFullVersion(false);
		}
	}

	private void setFullVersion(boolean fullVersion) {
		// commit writes before returning, so a new instance that reads right after sees the value.
		settings.edit().putBoolean(PREMIUM_SKU, fullVersion).commit();
	}
}
