/*
 * Runs a full rescan of local media behind a progress dialog, optionally preparing the folder
 * tables first. onCreate checks the "firstrun" extra; when it is true it initializes the media
 * folder and radio recording entries and remembers the flag. Pressing Start shows a blocking
 * progress dialog and runs UpdateTask, whose background step calls updateAllLocalMedia and whose
 * completion dismisses the dialog, opens the main screen on first run, and finishes this activity.
 */
package com.dorlenex.tracker.media;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.obvizo.library.i18n.T;
import com.obvizo.library.i18n.Texte;
import com.dorlenex.tracker.R;
import com.dorlenex.tracker.helper.ActionHelper;
import com.dorlenex.tracker.helper.Helper;
import com.dorlenex.tracker.main;
import com.dorlenex.tracker.media.db.FolderDbAdapter;
import com.dorlenex.tracker.media.db.MediaDbAdapter;
import com.dorlenex.tracker.media.entities.Folder;
import com.dorlenex.tracker.preferences.ObvizoPreferences;

public class UpdateLocalMedia extends Activity {
	private FolderDbAdapter dbAdapter;

	private EditText titleEdit;
	private TextView directory;
	private Texte t;
	private ObvizoPreferences pref;
	private Folder folder;
	private ProgressDialog pd;

	private static final int ACTIVITY_START = 1;
	private boolean isFirstrun = false;

	@Override
	 protected void onCreate(Bundle savedInstanceState) {
		// Fetched before super.onCreate and before t so the texts are available for the body and
		// for the later dialog titles.
		pref = ObvizoPreferences.getInstance(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.text_1button);
		Bundle extras = getIntent().getExtras();
		t = pref.getTexte();
		// The body text is HTML from the localized texts, converted to styled text; the header
		// layout is then hidden.
		Spanned text = Html.fromHtml(t.get(T.TEXT_FIRSTUPDATE_VIEW));
		TextView textHeader = (TextView) this.findViewById(R.id.text_body);
		textHeader.setText(text);
		this.findViewById(R.id.layout_header).setVisibility(TextView.GONE);
		// Initialization and button wiring share one try: if any init call throws, the Start
		// button is left without a listener and the error is only logged.
		try {
			if (extras != null) {
				// Defaults to false when the extra is absent, so only an explicit true triggers
				// table setup; dbAdapter stays null otherwise.
				if (extras.getBoolean("firstrun", false)) {
					isFirstrun = true;
					dbAdapter = FolderDbAdapter.getInstance(this);
					dbAdapter.initMediaFolder(this);
					dbAdapter.initRadioRecording(this);
				}
			}

			Button buttonStart = (Button) findViewById(R.id.button1);
			buttonStart.setText("Start");
			buttonStart.setOnClickListener(new View.OnClickListener() {

				public void onClick(View view) {
					Helper.setDialogTheme(UpdateLocalMedia.this);
					// The dialog is stored in pd before the task starts because onPostExecute
					// dismisses it; it is indeterminate and not cancelable (true, false), so the
					// user waits until the scan ends.
					UpdateLocalMedia.this.pd = ProgressDialog.show(UpdateLocalMedia.this, t.get(T.MESSAGE_PLEASE_WAIT), t.get(T.MESSAGE_REFRESH_LOCAL_MEDIA), true, false);
					// The theme is reset right after the dialog has been shown with the dialog
					// theme.
					pref.resetTheme();
					new UpdateTask().execute();
				}

			});

		} catch (Exception e) {
			Log.e("error", "fehler", e);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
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

	/**
	 * Raw AsyncTask with no progress or result value; doInBackground runs off the UI thread,
	 * onPostExecute on it.
	 */
	private class UpdateTask extends AsyncTask {

		@Override
		protected Object doInBackground(Object... params) {
			MediaDbAdapter mediaAdapter = MediaDbAdapter.getInstance(UpdateLocalMedia.this);
			// Passes the localized texts and this activity's content resolver; nothing is
			// returned, so completion alone marks the end.
			mediaAdapter.updateAllLocalMedia(t, UpdateLocalMedia.this.getContentResolver());
			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			pd.dismiss();
			// Only on first run is the main screen started; in every case this activity then
			// finishes, so back navigation will not return to it.
			if (isFirstrun) {
				Intent i = new Intent(UpdateLocalMedia.this, main.class);
				startActivityForResult(i, ACTIVITY_START);
			}
			UpdateLocalMedia.this.finish();
		}

	}

}
