/*
 * Shows a translated notice that a feature needs the full version, with an OK button that closes
 * the screen and the shared option menu from ActionHelper.
 */
package com.dorlenex.tracker.preferences;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.obvizo.library.i18n.T;
import com.obvizo.library.i18n.Texte;
import com.dorlenex.tracker.R;
import com.dorlenex.tracker.helper.ActionHelper;

//Activity that shows up to inform the user he needs the full version
public class OnlyInFullVersion extends Activity {
	private ObvizoPreferences pref;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		pref = ObvizoPreferences.getInstance(this);
		setContentView(R.layout.only_in_fullversion);
		
		//Get all of the texts in the right language
		Texte t = pref.getTexte();
		
		TextView textOnlyIn = (TextView) findViewById(R.id.text_onlyinfullversion);
		textOnlyIn.setText(t.get(T.ONLY_IN_FULLVERSION));
		
		Button buttonOK = (Button) findViewById(R.id.button_ok);
		buttonOK.setText(t.get(T.OK));
		
		buttonOK.setOnClickListener(new View.OnClickListener() {  
			public void onClick(View view) {  
				finish();
			}  
		});
	}
	
	/**
	 * The menu is built by ActionHelper, and each selected item is passed to it to start its
	 * activity; both methods always return true.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		ActionHelper.createOptionMenu(this, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		ActionHelper.startMenuActivity(this, item.getItemId());
		return true;
	}
}
