/*
 * Shows a localized headline and HTML body with clickable links, reusing the carfinder layout. The
 * Install button starts the intent from Helper.getShoppingIntent. Unlike the parking screen, this
 * screen is not finished, so Back returns to it.
 */
package com.dorlenex.tracker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.util.Linkify;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.obvizo.library.i18n.T;
import com.obvizo.library.i18n.Texte;
import com.dorlenex.tracker.helper.Helper;
import com.dorlenex.tracker.preferences.ObvizoPreferences;

public class Shopping extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ObvizoPreferences pref = ObvizoPreferences.getInstance(this);
		setContentView(R.layout.carfinder);
		Texte t = pref.getTexte();
		TextView textHeadline = (TextView) findViewById(R.id.text_headline);
		textHeadline.setText(t.get(T.SHOP_NAVIGATOR));
		TextView textBody = (TextView) findViewById(R.id.text_body);
		Spanned text = Html.fromHtml(t.get(T.TEXT_SHOPPING));

		// Set before setText so auto-linking is applied to the parsed HTML.
		textBody.setAutoLinkMask(Linkify.ALL);
		textBody.setLinksClickable(true);
		textBody.setText(text);
		
		Button buttonOK = (Button) findViewById(R.id.button1);
		buttonOK.setText("Install");

		buttonOK.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Intent i = Helper.getShoppingIntent(Shopping.this);
					    startActivity(i);
					}
				});
	}
}
