/*
 * Shows a localized HTML explanation with a single Start button that refreshes the FM data.
 * Pressing Start opens a progress dialog that is indeterminate and can't be cancelled, then runs
 * UpdateTask. The task updates the data from an address built from two preference values, opens
 * FMSearch, dismisses the dialog and finishes this screen. The pd field links the two: the click
 * handler assigns it before the task starts, and the task dismisses it.
 */
package com.dorlenex.tracker.fm;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.obvizo.library.i18n.T;
import com.obvizo.library.i18n.Texte;
import com.dorlenex.tracker.R;
import com.dorlenex.tracker.fm.db.FmDbAdapter;
import com.dorlenex.tracker.helper.ActionHelper;
import com.dorlenex.tracker.helper.Helper;
import com.dorlenex.tracker.media.db.FolderDbAdapter;
import com.dorlenex.tracker.media.entities.Folder;
import com.dorlenex.tracker.preferences.ObvizoPreferences;

public class UpdateObvizoFM extends Activity {

	private EditText titleEdit;
	private TextView directory;
	private Folder folder;
	private FolderDbAdapter dbAdapter;
	private static final int START_ACTIVITY = 0;
	private boolean isFirstrun = false;
	private ObvizoPreferences pref;
	private Texte t;
	private ProgressDialog pd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		pref = ObvizoPreferences.getInstance(this);
		// setSceen
		setContentView(R.layout.text_1button);
		// Texte
		t = pref.getTexte();

		// The text resource contains HTML markup, so it is parsed into styled text rather than set
		// as a plain string.
		Spanned text = Html.fromHtml(t.get(T.TEXT_REFRESH_OBVIZO));
		TextView textBody = (TextView) findViewById(R.id.text_body);
		textBody.setText(text);
		findViewById(R.id.layout_header).setVisibility(View.GONE);

		Button buttonStart = (Button) findViewById(R.id.button1);
		buttonStart.setText("Start");
		buttonStart.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View paramView) {
				Helper.setDialogTheme(UpdateObvizoFM.this);
				// Der Updater
				pd = ProgressDialog.show(UpdateObvizoFM.this, t.get(T.MESSAGE_PLEASE_WAIT), t.get(T.MESSAGE_REFRESH_FM), true, false);
				pref.resetTheme();
				UpdateTask task = new UpdateTask();
				// execute() is called only after pd is assigned, since the task dismisses pd when
				// it ends.
				task.execute();
			}
		});

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	// #########################################################################
	// MENU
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

	// #########################################################################
	/**
	 * Aktualisiert die Obvizo-FM-Daten im Hintergrund.
	 * 
	 *
	 */
	private class UpdateTask extends AsyncTask {
		@Override
		protected Object doInBackground(Object... arg0) {
			// Aktualisieren
			FmDbAdapter fmAdapter = FmDbAdapter.getInstance(UpdateObvizoFM.this);
			// The update address is getObvizoHome followed directly by getObvizoHomeExt, joined
			// with no separator.
			fmAdapter.updateObvizoFM(pref.getObvizoHome() + pref.getObvizoHomeExt());
			UpdateObvizoFM.this.finish();

			// Neuen Startbildschirm laden
			Intent i = new Intent(UpdateObvizoFM.this, FMSearch.class);
			// FMSearch is started as the new start screen only after the update call has returned.
			startActivityForResult(i, START_ACTIVITY);
			pd.dismiss();
			UpdateObvizoFM.this.finish();

			return null;
		}

	}
}
