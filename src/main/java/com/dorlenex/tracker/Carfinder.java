/*
 * Shows a fixed "Parking" headline and a localized HTML body with clickable links on the carfinder
 * layout. Its Install button hands off to the intent built by Helper.getCarfinderIntent and then
 * closes this screen. All texts come from the Texte instance held by ObvizoPreferences.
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

public class Carfinder extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ObvizoPreferences pref = ObvizoPreferences.getInstance(this);
		setContentView(R.layout.carfinder);
		Texte t = pref.getTexte();
		TextView textHeadline = (TextView) findViewById(R.id.text_headline);
		textHeadline.setText("Parking");
		TextView textBody = (TextView) findViewById(R.id.text_body);
		Spanned text = Html.fromHtml(t.get(T.TEXT_CARFINDER));

		// The auto-link mask is set before setText because a TextView applies auto-linking when
		// text is assigned, so links in the parsed HTML become tappable.
		textBody.setAutoLinkMask(Linkify.ALL);
		textBody.setLinksClickable(true);
		textBody.setText(text);
		
		Button buttonOK = (Button) findViewById(R.id.button1);
		buttonOK.setText("Install");

		buttonOK.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Intent i = Helper.getCarfinderIntent(Carfinder.this);
					    startActivity(i);
					    // Finishing here removes this screen from the back stack, so Back after
					    // the install flow does not return to it.
					    finish();
					}
				});
	}
}
