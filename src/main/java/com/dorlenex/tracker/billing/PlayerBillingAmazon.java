/*
 * Shows the Amazon Appstore version of the upgrade screen, with the same full-version texts as
 * PlayerBilling but five bullets and the seventh string as the closing text. onCreate registers an
 * AmazonObserver with PurchasingManager. Each onResume requests the user's Amazon ID, and the
 * button starts a purchase request for the premium SKU. Responses to these requests go to the
 * observer, not to this activity, which finishes right after asking for the purchase.
 */
package com.dorlenex.tracker.billing;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.amazon.inapp.purchasing.PurchasingManager;
import com.obvizo.library.i18n.T;
import com.dorlenex.tracker.R;
import com.dorlenex.tracker.amazon.AmazonObserver;
import com.dorlenex.tracker.preferences.ObvizoPreferences;

public class PlayerBillingAmazon extends Activity implements View.OnClickListener {

	private ObvizoPreferences pref;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		pref = ObvizoPreferences.getInstance(this);
		
		setContentView(R.layout.text_1button);

		// The observer gets this activity and is registered in onCreate, so it is in place before
		// the requests made in onResume and onClick.
		AmazonObserver amazonObserver = new AmazonObserver(this);
		PurchasingManager.registerObserver(amazonObserver);		
		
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

		// Text
		final TextView textEntry5 = (TextView) findViewById(R.id.text2);
		textEntry5.setVisibility(View.VISIBLE);
		textEntry5.setText(pref
				.getText(T.TEXT_UPGRADE_FULL_VERSION7_TRACKER));
				
		Button mBuyButton = (Button) findViewById(R.id.button1);
		mBuyButton.setText("upgrade");
		mBuyButton.setOnClickListener(this);
	}

	@Override
	protected void onResume (){
		super.onResume();

		//Get user's Amazon ID	
		PurchasingManager.initiateGetUserIdRequest();		
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Only the buy button registers this listener, so any click here starts a purchase.
	 */
	public void onClick ( View v ) {
		// The SKU literal matches PREMIUM_SKU in the Google Play classes. Finishing at once leaves
		// the outcome entirely to the registered observer.
		PurchasingManager.initiatePurchaseRequest("full_run_001");
	    finish();
	}

}
