/*
 * Shown when no usable storage location is found. The user can pick a configuration directory with
 * DirectoryPicker, which starts at "/" and has localized header and footer texts. A picked
 * directory is stored in ObvizoPreferences as the config path, and FirstRun is then started for
 * result under the same request code, so its result also returns to onActivityResult here. The
 * options menu is delegated to ActionHelper.
 */
package com.dorlenex.tracker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvizo.library.i18n.T;
import com.obvizo.library.i18n.Texte;
import com.dorlenex.tracker.helper.ActionHelper;
import com.dorlenex.tracker.preferences.ObvizoPreferences;
import com.dorlenex.tracker.preferences.DirectoryPicker;

public class NoSdcard extends Activity {
	private ObvizoPreferences pref;
	private Texte t;

	/**
	 * Request code shared by the directory picker and the FirstRun launch, so both results go to
	 * the same case.
	 */
	private static final int ACTIVITY_START = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		pref = ObvizoPreferences.getInstance(this);

		

		setContentView(R.layout.nosdcard);
		
		// Display.getOrientation returns the screen rotation, and the value 1 is
		// Surface.ROTATION_90. In that case the layout's height is fixed at 160 pixels.
		int orientation = this.getWindowManager().getDefaultDisplay().getOrientation();
		LinearLayout linearLayout = (LinearLayout) findViewById(R.id.layout_nosdcard);
		if (orientation == 1) {
			((LinearLayout.LayoutParams) linearLayout.getLayoutParams()).height = 160;
		}
		t = pref.getTexte();
		TextView textHeader = (TextView) findViewById(R.id.text_nosdcard);
		
		textHeader.setText(t.get(T.TEXT_NOSDCARD_VIEW));

		Button buttonConfigdir = (Button) findViewById(R.id.button_configdir);
		buttonConfigdir.setText(t.get(T.CHOOSE_CONFIGDIR));
		buttonConfigdir.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent i = new Intent(NoSdcard.this, DirectoryPicker.class);
				i.putExtra("startdir", "/");
				i.putExtra("headertext", t.get(T.CONFIG_DIRPICKER_HEADER));
				i.putExtra("footertext", t.get(T.CONFIG_DIRPICKER_FOOTER));
				startActivityForResult(i, ACTIVITY_START);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		switch (requestCode) {
		case (ACTIVITY_START):
			// A cancelled pick or any other result code does nothing, and the user stays on this
			// screen.
			if (resultCode == Activity.RESULT_OK) {
				Bundle extras = intent.getExtras();
				// Reads the directory that DirectoryPicker returns under the "pickeddir" extra.
				String pickedDir = extras.getString("pickeddir");
				pref.setConfigpath(pickedDir);
				Intent i = new Intent(this, FirstRun.class);
				// FirstRun is started for result with ACTIVITY_START. When it returns RESULT_OK,
				// this same branch runs again and reads extras from its result intent.
				this.startActivityForResult(i, ACTIVITY_START);

			}
			break;
		}
	}
	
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
