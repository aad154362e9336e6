/*
 * Shows an HTML text taken from Texte about adding a station, with tappable links, and closes
 * itself when its single button is pressed. The options menu is built and handled by ActionHelper.
 */
package com.dorlenex.tracker.fm;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.obvizo.library.i18n.T;
import com.obvizo.library.i18n.Texte;
import com.dorlenex.tracker.R;
import com.dorlenex.tracker.helper.ActionHelper;
import com.dorlenex.tracker.preferences.ObvizoPreferences;

public class FMAddStation extends Activity {
private ObvizoPreferences pref;
private Texte t;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		pref = ObvizoPreferences.getInstance(this);
		setContentView(R.layout.text_1button);
		t = pref.getTexte();		
		
		TextView textBody = (TextView) findViewById(R.id.text_body);
		// Html.fromHtml turns the markup into spans, and LinkMovementMethod is what lets the
		// anchor spans in it respond to taps.
		Spanned text = Html.fromHtml(t.get(T.TEXT_FM_ADDSTATION_VIEW));
		textBody.setMovementMethod(LinkMovementMethod.getInstance());
		textBody.setText(text);
		textBody.setAutoLinkMask(Linkify.WEB_URLS);				
		// The shared text_1button layout has a header, which this screen hides.
		findViewById(R.id.layout_header).setVisibility(View.GONE);
		
		Button buttonClose = (Button) findViewById(R.id.button1);
		buttonClose.setText(t.get(T.OK));
		buttonClose.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				FMAddStation.this.finish();
			}
		});
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		ActionHelper.createOptionMenu(this, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every selected item is passed to ActionHelper and reported as handled by returning true.
		ActionHelper.startMenuActivity(this,item.getItemId());
		return true;
	}

}
