/*
 * Shows the map help screen, filling a headline and four help texts from the localized Texte as
 * HTML. It clears the help flag in the sync preference when that flag is set. The continue button
 * opens MyRunsActivity.
 */
package com.dorlenex.tracker.run.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.obvizo.library.i18n.T;
import com.obvizo.library.i18n.Texte;
import com.dorlenex.tracker.R;
import com.dorlenex.tracker.entities.SyncPreference;
import com.dorlenex.tracker.preferences.ObvizoPreferences;

public class MapHelp extends Activity{
	private boolean startHome = false;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ObvizoPreferences pref = ObvizoPreferences.getInstance(this);

		setContentView(R.layout.map_help);
		Texte t = pref.getTexte();
		
		boolean isHelp = false;
		try {
			// A failure reading the sync preference counts as the flag being off.
			isHelp = pref.getSyncPreference().isHelp();
		} catch (Exception e) {
			
		}
		
		if (isHelp) {
			// The preference is written back only when the flag was set, and only with the flag
			// switched off.
			SyncPreference syncPref = pref.getSyncPreference();
			syncPref.setHelp(false);
			pref.setSyncPreference(syncPref);
		}
		
		TextView text = (TextView) findViewById(R.id.text_headline);
		// The texts are passed through Html.fromHtml, so markup in the localized strings is
		// rendered.
		text.setText(Html.fromHtml("Map "+t.get(T.HELP)));
		TextView text1 = (TextView) findViewById(R.id.text_helppin);
		text1.setText(Html.fromHtml(t.get(T.TEXT_HELP_PIN)));
		TextView text2 = (TextView) findViewById(R.id.text_helpsection);
		text2.setText(Html.fromHtml(t.get(T.TEXT_HELP_SECTION)));
		TextView text3 = (TextView) findViewById(R.id.text_helpinfo);
		text3.setText(Html.fromHtml(t.get(T.TEXT_HELP_INFO)));
		TextView text4 = (TextView) findViewById(R.id.text_helppublish);
		text4.setText(Html.fromHtml(t.get(T.TEXT_HELP_PUBLISH)));

	    Button buttonOK = (Button)findViewById(R.id.button1);
	    buttonOK.setText(t.get(T.CONTINUE));
	    
	    buttonOK.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View view) {
		        Intent i = new Intent(MapHelp.this, MyRunsActivity.class);
		        startActivity(i);
	        } 
	    }); 
	}
}
