/*
 * Tells the user that a feature needs the premium version. The headline and an HTML body built
 * from two text entries come from the Texte instance in ObvizoPreferences. A close button ends the
 * screen. The options menu is built and handled by ActionHelper, the same way as on the other
 * screens.
 */
package com.dorlenex.tracker;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.util.Linkify;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.obvizo.library.i18n.T;
import com.obvizo.library.i18n.Texte;
import com.dorlenex.tracker.helper.ActionHelper;
import com.dorlenex.tracker.preferences.ObvizoPreferences;

public class NoPremium extends Activity {

	private ObvizoPreferences pref;
	private Texte t;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		pref = ObvizoPreferences.getInstance(this);

		

		setContentView(R.layout.nopremium);
		
		t = pref.getTexte();
		TextView textHeader = (TextView) findViewById(R.id.text_headline);
		
		textHeader.setText(t.get(T.TEXT_NOPREMIUM_HEADLINE));
		
		TextView textBody = (TextView) findViewById(R.id.text_body);
		// The intro and end texts are joined before HTML parsing, so markup may span both parts.
		Spanned text = Html.fromHtml(t.get(T.TEXT_NOPREMIUM_INTRO)
				+ t.get(T.TEXT_NOPREMIUM_END));

		// Set before setText so auto-linking is applied to the assigned text.
		textBody.setAutoLinkMask(Linkify.ALL);
		textBody.setLinksClickable(true);
		textBody.setText(text);

		ImageButton buttonClose = (ImageButton) findViewById(R.id.button_close);
		buttonClose.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						NoPremium.this.finish();
					}
				});

	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		ActionHelper.createOptionMenu(this, menu);
		// Returning true makes the menu shown after ActionHelper fills it.
		return true;
	}
	
	@Override
	  public boolean onOptionsItemSelected(MenuItem item) {
		ActionHelper.startMenuActivity(this, item.getItemId());
	    // Every selection is reported as handled, whatever the item id.
	    return true;
	  }
	
}
