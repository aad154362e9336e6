/*
 * Shows an advertising screen whose headline, HTML body and two bullet lines all come from the
 * preference-backed text lookup, and offers two choices. The upgrade button opens whatever billing
 * activity Helper picks for this context and leaves this screen on the back stack. The cancel
 * button opens HomeActivity and finishes this screen.
 */
package com.dorlenex.tracker.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvizo.library.i18n.T;
import com.dorlenex.tracker.R;
import com.dorlenex.tracker.helper.Helper;
import com.dorlenex.tracker.preferences.ObvizoPreferences;
import com.dorlenex.tracker.ui.HomeActivity;

public class BannerBilling extends Activity {


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ObvizoPreferences pref = ObvizoPreferences.getInstance(this);

		setContentView(R.layout.text_2button);

		// Headline
		final TextView textHeadline = (TextView) findViewById(R.id.text_headline);
		textHeadline.setText(pref.getText(T.ADVERTISING));

		// Text
		final TextView textBody = (TextView) findViewById(R.id.text_body);
		// The body string is parsed as HTML, so markup in the translated text shows as styling
		// rather than as literal tags.
		Spanned text = Html.fromHtml(pref.getText(T.TEXT_BANNER1));
		textBody.setText(text);

		// Bullet 1
		final LinearLayout layoutBullet = (LinearLayout) findViewById(R.id.layout_bullet1);
		layoutBullet.setVisibility(View.VISIBLE);
		// Both bullet rows use the same child id text_bullit, so each lookup is scoped to its own
		// container rather than to the whole activity.
		final TextView textEntry = (TextView) layoutBullet.findViewById(R.id.text_bullit);
		textEntry.setText(pref.getText(T.TEXT_BANNER2));

		// Bullet 2
		final LinearLayout layoutBullet1 = (LinearLayout) findViewById(R.id.layout_bullet2);
		layoutBullet1.setVisibility(View.VISIBLE);
		final TextView textEntry1 = (TextView) layoutBullet1.findViewById(R.id.text_bullit);
		textEntry1.setText(pref.getText(T.TEXT_BANNER3));

		final Button buttonOK = (Button) findViewById(R.id.button1);
		// This label is a fixed literal, while the other texts on this screen go through
		// pref.getText.
		buttonOK.setText("Upgrade");
		buttonOK.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				// The target class is resolved at run time by Helper.getBillingClass. There is no
				// finish() here, so going back from the billing screen lands on this banner again.
				final Intent i = new Intent(BannerBilling.this, Helper
						.getBillingClass(BannerBilling.this));
				startActivity(i);
			}
		});

		final Button buttonCancel = (Button) findViewById(R.id.button2);
		buttonCancel.setText(pref.getText(T.CANCEL));
		buttonCancel.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				final Intent i = new Intent(BannerBilling.this,
						HomeActivity.class);
				startActivity(i);
				// Finishing after starting HomeActivity takes the banner off the back stack, so
				// Back from Home does not return to it.
				finish();
			}
		});
	}

}
