/*
 * Shows the Google Play upgrade screen with the full-version benefits, then sets up an IabHelper.
 * Once setup reports back, it queries the inventory to learn whether the premium SKU is already
 * owned. Tapping the button launches the purchase flow, and the result must come back through
 * onActivityResult into the helper for mPurchaseFinishedListener to run. A verified premium
 * purchase stores the full-version flag in the SyncPreference. Response 7 hands off to
 * SyncGooglePlay to set the same flag from the inventory. After a failure or a verified purchase,
 * the screen finishes and opens HomeActivity.
 */
package com.dorlenex.tracker.billing;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvizo.library.i18n.T;
import com.dorlenex.tracker.R;
import com.dorlenex.tracker.billing.utils.IabHelper;
import com.dorlenex.tracker.billing.utils.IabResult;
import com.dorlenex.tracker.billing.utils.Inventory;
import com.dorlenex.tracker.billing.utils.Purchase;
import com.dorlenex.tracker.entities.SyncPreference;
import com.dorlenex.tracker.preferences.ObvizoPreferences;
import com.dorlenex.tracker.ui.HomeActivity;

public class PlayerBilling extends Activity implements View.OnClickListener,
		AdapterView.OnItemSelectedListener {

	private ObvizoPreferences pref;

	/**
	 * Created in onCreate and used by the setup callback, onClick and onActivityResult. It is
	 * disposed and set to null in onDestroy.
	 */
	private IabHelper mHelper;
	private static final String TAG = "Simple Run";

	/**
	 * Kept in memory only; the persisted full-version state is the fv flag inside SyncPreference.
	 */
	private boolean mIsPremium = false;

	/**
	 * Must stay identical to PREMIUM_SKU in SyncGooglePlay and to the SKU literal in
	 * PlayerBillingAmazon, or ownership checks and purchases refer to different items.
	 */
	private final String PREMIUM_SKU = "full_run_001";

	private Button mBuyButton;
	/**
	 * Keys understood by onCreateDialog; any other id makes it return null.
	 */
	private final static int DIALOG_CANNOT_CONNECT_ID = 1;
	private final static int DIALOG_BILLING_NOT_SUPPORTED_ID = 2;

	/**
	 * Called once the inventory query issued from the setup callback completes. Ownership counts
	 * only when the purchase is non-null and passes verifyDeveloperPayload. The result is logged
	 * and kept in mIsPremium, and preferences are not touched here.
	 */
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result,
				Inventory inventory) {
			Log.d(TAG, "Query inventory finished.");

			if (result.isFailure()) {
				Log.d(TAG, "Problem setting up In-app Billing: " + result);
			} else {
				Log.d(TAG, "Query inventory was successful.");

				Purchase premiumPurchase = inventory.getPurchase(PREMIUM_SKU);
				mIsPremium = (premiumPurchase != null && verifyDeveloperPayload(premiumPurchase));
				Log.d(TAG, "User is " + (mIsPremium ? "PREMIUM" : "NOT PREMIUM"));

				Log.d(TAG, "Initial inventory query finished; enabling main UI.");

			}
		}
	};

	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			Log.d(TAG, "Purchase finished: " + result + ", purchase: "
					+ purchase);

			if (result.isFailure()) {
				// SyncGooglePlay gets the application context, not this activity, because this
				// activity finishes right after this branch.
				if (result.getResponse() == 7) {
					// 7: Artikel bereits gekauft, daher Vollversion über den
					// signierten Bestand von Google Play freischalten

					new SyncGooglePlay(getApplicationContext()).sync();
				}
				// handle error
				Log.d(TAG, "Error purchasing: " + result);
				// Every failure, including the already-owned case, ends the screen and sends the
				// user to HomeActivity.
				finish();
				final Intent i = new Intent(PlayerBilling.this,
						HomeActivity.class);
				startActivity(i);
				return;
			} else if (!verifyDeveloperPayload(purchase)) {
				Log.d(TAG, "Error purchasing. Authenticity verification failed.");
				return;
			}

			Log.d(TAG, "Purchase successful.");

			// Nur wenn nicht der Fehler 7 (siehe oben) auftrat
			// Wenn es käuflich erworben wurde
			if (purchase.getSku().equals(PREMIUM_SKU)) {
				// bought the premium upgrade!
				Log.d(TAG, "Purchase is premium upgrade. Congratulating user.");

				// Read, modify, write: the whole SyncPreference is loaded and saved back, so only
				// the fv flag changes and its other fields are kept.
				SyncPreference syncPref = pref.getSyncPreference();
				syncPref.setFv(true);
				pref.setSyncPreference(syncPref);

				mIsPremium = true;
			}
			// Any verified purchase reaches this point, whatever its SKU, but only the premium SKU
			// sets the flag above.
			finish();
			final Intent i = new Intent(PlayerBilling.this, HomeActivity.class);
			startActivity(i);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		pref = ObvizoPreferences.getInstance(this);

		setContentView(R.layout.text_1button);

		// Headline
		final TextView textHeadline = (TextView) findViewById(R.id.text_headline);
		textHeadline.setText(pref.getText(T.UPGRADE_FULLVERSION));

		// Body
		final TextView textBody = (TextView) findViewById(R.id.text_body);
		Spanned text = Html
				.fromHtml(pref.getText(T.TEXT_UPGRADE_FULL_VERSION1));
		textBody.setText(text);

		// Bullets
		// 1
		final LinearLayout layoutBullet = (LinearLayout) findViewById(R.id.layout_bullet1);
		layoutBullet.setVisibility(View.VISIBLE);
		final TextView textEntry = (TextView) layoutBullet
				.findViewById(R.id.text_bullit);
		textEntry
				.setText(pref.getText(T.TEXT_UPGRADE_FULL_VERSION2_TRACKER));
		// 2
		final LinearLayout layoutBullet1 = (LinearLayout) findViewById(R.id.layout_bullet2);
		layoutBullet1.setVisibility(View.VISIBLE);
		final TextView textEntry1 = (TextView) layoutBullet1
				.findViewById(R.id.text_bullit);
		textEntry1.setText(pref
				.getText(T.TEXT_UPGRADE_FULL_VERSION3_TRACKER));
		// 3
		final LinearLayout layoutBullet2 = (LinearLayout) findViewById(R.id.layout_bullet3);
		layoutBullet2.setVisibility(View.VISIBLE);
		final TextView textEntry2 = (TextView) layoutBullet2
				.findViewById(R.id.text_bullit);
		textEntry2.setText(pref
				.getText(T.TEXT_UPGRADE_FULL_VERSION4_TRACKER));
		// 4
		final LinearLayout layoutBullet3 = (LinearLayout) findViewById(R.id.layout_bullet4);
		layoutBullet3.setVisibility(View.VISIBLE);
		final TextView textEntry3 = (TextView) layoutBullet3
				.findViewById(R.id.text_bullit);
		textEntry3.setText(pref
				.getText(T.TEXT_UPGRADE_FULL_VERSION5_TRACKER));
		// 5
		final LinearLayout layoutBullet4 = (LinearLayout) findViewById(R.id.layout_bullet5);
		layoutBullet4.setVisibility(View.VISIBLE);
		final TextView textEntry4 = (TextView) layoutBullet4
				.findViewById(R.id.text_bullit);
		textEntry4.setText(pref
				.getText(T.TEXT_UPGRADE_FULL_VERSION6_TRACKER));
		// 6
		final LinearLayout layoutBullet5 = (LinearLayout) findViewById(R.id.layout_bullet6);
		layoutBullet5.setVisibility(View.VISIBLE);
		final TextView textEntry5 = (TextView) layoutBullet5
				.findViewById(R.id.text_bullit);
		textEntry5.setText(pref
				.getText(T.TEXT_UPGRADE_FULL_VERSION7_TRACKER));

		// Text
		final TextView textEntry6 = (TextView) findViewById(R.id.text2);
		textEntry6.setVisibility(View.VISIBLE);
		textEntry6.setText(pref
				.getText(T.TEXT_UPGRADE_FULL_VERSION8_TRACKER));

		// The same key string is used in SyncGooglePlay; keep both in step.
		String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";

		mHelper = new IabHelper(this, base64EncodedPublicKey);

		// Setup finishes asynchronously, and the callback issues the inventory query whatever the
		// setup result was; a failed setup is only logged.
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				if (!result.isSuccess()) {
					Log.d(TAG, "Problem setting up In-app Billing: " + result);
				}
				mHelper.queryInventoryAsync(mGotInventoryListener);
			}
		});

		mHelper.enableDebugLogging(false);

		mBuyButton = (Button) findViewById(R.id.button1);
		mBuyButton.setText("upgrade");
		mBuyButton.setOnClickListener(this);

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The helper is released once and the field cleared, so no other method of this activity
		// reuses a disposed helper.
		if (mHelper != null) {
			mHelper.dispose();
		}
		mHelper = null;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected Dialog onCreateDialog(final int id) {
		// An id not handled by the switch leaves dialog null, which is returned as is.
		Dialog dialog = null;
		switch (id) {
		case DIALOG_CANNOT_CONNECT_ID:
			dialog = createDialog("Connect error", "no connection ");
			break;
		case DIALOG_BILLING_NOT_SUPPORTED_ID:
			dialog = createDialog("Billing Error", "Billing not supported");
			break;

		default:
			break;
		}

		return dialog;
	}

	private Dialog createDialog(final String title, final String message) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Not cancelable, so Back does not dismiss it; the OK button has no listener and simply
		// closes the dialog.
		builder.setTitle(title).setIcon(android.R.drawable.stat_sys_warning)
				.setMessage(message).setCancelable(false)
				.setPositiveButton(android.R.string.ok, null);
		return builder.create();
	}

	public void onClick(View v) {
		// This activity is the click listener, so the view is compared by identity and clicks on
		// any other view are ignored.
		if (v == mBuyButton) {
			String payload = "";

			// 10001 is the request code for this flow; onActivityResult receives it and hands it
			// to mHelper.handleActivityResult.
			mHelper.launchPurchaseFlow(this, PREMIUM_SKU, 10001,
					mPurchaseFinishedListener, payload);
		}
	}

	/**
	 * Empty bodies are required by AdapterView.OnItemSelectedListener; no selection events are
	 * acted on here.
	 */
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {

	}

	public void onNothingSelected(AdapterView<?> arg0) {
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + ","
				+ data);
		// When the helper does not claim the result, it falls through to the default Activity
		// handling.
		if (!mHelper
				.handleActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		} else {
			Log.d(TAG, "onActivityResult handled by IABUtil.");
		}
	}

	boolean verifyDeveloperPayload(Purchase p) {
		p.getDeveloperPayload();

		// TODO: verify that the developer payload of the purchase is correct.

		return true;
	}
}
