/*
 * Restores the full-version flag from the Google Play inventory for a device that already owns the
 * premium SKU. sync reads the stored market and fv flag, and only for the GOOGLE market with fv
 * still false does it create an IabHelper. That helper starts setup, and its callback queries the
 * inventory. The listener then sets fv to true if the SKU is owned. All steps run asynchronously,
 * and errors are only logged.
 */
package com.dorlenex.tracker.billing;

import android.content.Context;
import android.util.Log;

import com.dorlenex.tracker.billing.utils.IabHelper;
import com.dorlenex.tracker.billing.utils.IabResult;
import com.dorlenex.tracker.billing.utils.Inventory;
import com.dorlenex.tracker.billing.utils.Purchase;
import com.dorlenex.tracker.entities.SyncPreference;
import com.dorlenex.tracker.preferences.ObvizoPreferences;

public class SyncGooglePlay {

	private Context context;
	private final String PREMIUM_SKU = "full_run_001";
	
	private IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			if (result.isFailure()) {
				Log.d("info", "Problem setting up In-app Billing: " + result);
			} else {
				Purchase premiumPurchase = inventory.getPurchase(PREMIUM_SKU);

				// Owning the SKU is enough here; no payload check is applied before setting the
				// flag.
				if (premiumPurchase != null) {
					try {
						ObvizoPreferences pref = ObvizoPreferences
								.getInstance(context);
						SyncPreference syncPref = pref.getSyncPreference();
						syncPref.setFv(true);
						pref.setSyncPreference(syncPref);
					} catch (Exception e) {
						Log.e("error", "Fehler", e);
					}
				}
			}
		}
	};	
		
	public SyncGooglePlay(Context context) {
		super();
		this.context = context;
	}
	
	public void sync() {
		
		SyncPreference.Market m = SyncPreference.Market.GOOGLE;
		boolean fv = false;
		
		// Gemerkte Einstellungen einlesen
		try {
			ObvizoPreferences pref = ObvizoPreferences.getInstance(context);
			SyncPreference syncPref = pref.getSyncPreference();
			m = syncPref.getMarket();
			fv = syncPref.isFv();

		} catch (Exception e) {
			m = SyncPreference.Market.GOOGLE;
			fv = false;
		}

		// Example: market GOOGLE with fv true does nothing, and any other market does nothing
		// whatever fv is; only GOOGLE with fv false queries the store.
		if (m == SyncPreference.Market.GOOGLE && fv == false) {
			String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
			final IabHelper mHelper = new IabHelper(context, base64EncodedPublicKey);

			try {
				mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
					public void onIabSetupFinished(IabResult result) {
						// This callback runs after startSetup has returned, outside the outer try,
						// so it needs its own catch; the query is issued even if setup reported
						// failure.
						try {
							mHelper
									.queryInventoryAsync(mGotInventoryListener);
						} catch (Exception e) {
							Log.e("error", "Fehler", e);
						}
					}
				});
			} catch (Exception e) {
				Log.e("error", "Fehler", e);
			}

		}

	}

}
