/*
 * Shows the help screen: a localized headline and six HTML text sections, of which only the banner
 * gets clickable links. When the "cutmp3" extra is set, the view scrolls to the MP3 cutting
 * section once it is laid out. The upgrade button shows the full-version text if Helper reports a
 * full version, and otherwise opens the billing activity that Helper names. OK just closes the
 * screen.
 */
package com.dorlenex.tracker.preferences;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.util.Linkify;
import android.view.View;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import com.obvizo.library.i18n.T;
import com.obvizo.library.i18n.Texte;
import com.dorlenex.tracker.R;
import com.dorlenex.tracker.TextOnly;
import com.dorlenex.tracker.helper.Helper;

public class Help extends Activity {

	/**
	 * Kept as a field because the posted scroll Runnable reads its position later.
	 */
	private TextView textCutmp3;
	private boolean startHome = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ObvizoPreferences pref = ObvizoPreferences.getInstance(this);
		setContentView(R.layout.help);
		Texte t = pref.getTexte();
		
		Intent i = getIntent();
		String headline = i.getStringExtra("headline");
		String body = i.getStringExtra("body");
		startHome = i.getBooleanExtra("startHome", false);
		

		TextView textHeadline = (TextView) findViewById(R.id.text_headline);
		textHeadline.setText(t.get(T.HELP));

		TextView textBody = (TextView) findViewById(R.id.text_banner);
		// Only this section auto-links. The mask is set before setText, which is when TextView
		// applies it.
		textBody.setAutoLinkMask(Linkify.ALL);
		textBody.setLinksClickable(true);
		Spanned text = Html.fromHtml(t.get(T.TEXT_BANNERHELP));
		textBody.setText(text);

		TextView textBody1 = (TextView) findViewById(R.id.text_recordings);
		text = Html.fromHtml(t.get(T.TEXT_RECORDINGS));
		textBody1.setText(text);

		TextView textBody2 = (TextView) findViewById(R.id.text_editrecordings);
		text = Html.fromHtml(t.get(T.TEXT_EDIT_RECORDING));
		textBody2.setText(text);

		TextView textBody3 = (TextView) findViewById(R.id.text_missingstation);
		text = Html.fromHtml(t.get(T.TEXT_MISSING_STATION));
		textBody3.setText(text);

		TextView textBody4 = (TextView) findViewById(R.id.text_songinfo);
		text = Html.fromHtml(t.get(T.TEXT_SONG_INFORMATION));
		textBody4.setText(text);

		textCutmp3 = (TextView) findViewById(R.id.text_cutmp3);
		text = Html.fromHtml(t.get(T.TEXT_CUT_MP3));
		textCutmp3.setText(text);

		boolean cutmp3 = i.getBooleanExtra("cutmp3", false);
		if (cutmp3) {
			textCutmp3.requestFocus();
			final ScrollView scrollView = (ScrollView) findViewById(R.id.scroll_main);
	        // Posted rather than run now: during onCreate the view has no layout yet, so getTop()
	        // would return 0. The queued Runnable runs after layout and scrolls to the section's
	        // real top.
	        scrollView.post(new Runnable() 
	        {
	            public void run() 
	            {
	                scrollView.scrollTo(0, textCutmp3.getTop());
	            }
	        });
		}

		Button buttonUpgrade = (Button) findViewById(R.id.button_upgrade);
		buttonUpgrade.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Intent i;
				ObvizoPreferences pref = ObvizoPreferences.getInstance(getApplicationContext());
				if (Helper.isFullVersion(Help.this)) {
					i = new Intent(Help.this, TextOnly.class);
					i.putExtra("headline", "Full Version");
					i.putExtra("body", pref.getText(T.TEXT_FULL_VERSION));
				} else {
					i = new Intent(Help.this, Helper.getBillingClass(Help.this));
				}
				startActivity(i);
				// Help finishes after starting the next screen, so back does not return here.
				finish();

			}
		});

		Button buttonOK = (Button) findViewById(R.id.button1);
		buttonOK.setText("OK");
		buttonOK.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				finish();
			}
		});

	}

}
