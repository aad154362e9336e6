/*
 * Runs once on first start to set up the folder database for radio recording and show a localized
 * welcome text. Its OK button opens HomeActivity. A failure in the folder setup is only logged, so
 * the screen still appears.
 */
package com.dorlenex.tracker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.obvizo.library.i18n.T;
import com.obvizo.library.i18n.Texte;
import com.dorlenex.tracker.media.db.FolderDbAdapter;
import com.dorlenex.tracker.preferences.ObvizoPreferences;
import com.dorlenex.tracker.ui.HomeActivity;

public class FirstRun extends Activity {
	private FolderDbAdapter dbAdapter;
	private ObvizoPreferences pref;
	private Texte t;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		pref = ObvizoPreferences.getInstance(this);
		

		setContentView(R.layout.firstrun);
		dbAdapter = FolderDbAdapter.getInstance(this);
		try {
			// Any exception from the recording setup is caught and logged, so a setup failure does
			// not stop the screen from showing.
			dbAdapter.initRadioRecording(this);
		} catch (Exception e) {
			Log.e("error", "Fehler", e);
		}
		t = pref.getTexte();
		TextView textHeader = (TextView) findViewById(R.id.text_firstrun);
		
		textHeader.setText(t.get(T.TEXT_FIRSTRUN_VIEW));

		ImageButton buttonOk = (ImageButton) findViewById(R.id.button_ok);
		buttonOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent i = new Intent(FirstRun.this, HomeActivity.class);
				// FirstRun is not finished here, so it stays under HomeActivity on the back stack.
				FirstRun.this.startActivity(i);
			}
		});
	}
	
	

}
