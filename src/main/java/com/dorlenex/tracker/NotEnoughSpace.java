/*
 * Shows a localized HTML message about insufficient storage, using the shared text_1button layout.
 * The header and footer areas of that layout are hidden, so only the body text with clickable
 * links remains.
 */
package com.dorlenex.tracker;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.util.Linkify;
import android.view.View;
import android.widget.TextView;

import com.obvizo.library.i18n.T;
import com.obvizo.library.i18n.Texte;
import com.dorlenex.tracker.preferences.ObvizoPreferences;

public class NotEnoughSpace extends Activity {
	private ObvizoPreferences pref;
	private Texte t;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		pref = ObvizoPreferences.getInstance(this);

		

		setContentView(R.layout.text_1button);
		
		t = pref.getTexte();
		
		TextView textBody = (TextView) findViewById(R.id.text_body);
		Spanned text = Html.fromHtml(t.get(T.TEXT_NOTENOUGH_SPACE));
		View header = findViewById(R.id.layout_header);
		// GONE, not INVISIBLE, so the hidden header and footer take up no space and the body fills
		// the screen.
		header.setVisibility(View.GONE);
		View footer = findViewById(R.id.layout_footer);
		footer.setVisibility(View.GONE);
		// Set before setText so auto-linking is applied to the message.
		textBody.setAutoLinkMask(Linkify.ALL);
		textBody.setLinksClickable(true);
		textBody.setText(text);

	}
}
