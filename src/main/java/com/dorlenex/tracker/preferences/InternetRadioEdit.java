/*
 * Edits one internet radio station loaded by the "_id" extra, using a portrait or landscape layout
 * chosen from the current orientation. Save checks the title and then the URL for non-empty text,
 * copies both into the loaded InternetRadio, writes it with updateInternetRadio and finishes. A
 * missing field raises an alert and keeps the screen open. Delete asks for confirmation first, and
 * Close finishes without saving. When started from InternetRadioOverview, that list is refilled
 * whenever this screen returns.
 */
package com.dorlenex.tracker.preferences;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import com.obvizo.library.i18n.T;
import com.dorlenex.tracker.R;
import com.dorlenex.tracker.helper.ActionHelper;
import com.dorlenex.tracker.helper.Helper;
import com.dorlenex.tracker.media.db.InternetRadioDbAdapter;
import com.dorlenex.tracker.media.entities.InternetRadio;

/**
 * Edit name and URL of an internet radio station
 * 
 */
public class InternetRadioEdit extends Activity {

	private InternetRadioDbAdapter dbAdapter;
	private InternetRadio radio;

	private EditText titleEdit;
	private EditText urlEdit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.pref = ObvizoPreferences.getInstance(this);
		if (getResources().getConfiguration().orientation == android.content.res.Configuration.ORIENTATION_PORTRAIT) {
			setContentView(R.layout.internetradio_edit_portrait);
		} else {
			setContentView(R.layout.internetradio_edit);
		}
		this.dbAdapter = InternetRadioDbAdapter.getInstance(this);
		Bundle extras = getIntent().getExtras();
		// getInternetRadio must return an object for every id passed, including the 0 that
		// InternetRadioOverview sends for a new station, because its name and URL are read right
		// away.
		this.radio = dbAdapter.getInternetRadio(extras.getInt("_id"));

		ImageButton buttonSave = (ImageButton) findViewById(R.id.button_save);
		ImageButton buttonDelete = (ImageButton) findViewById(R.id.button_delete);

		ImageButton buttonCancel = (ImageButton) findViewById(R.id.button_close);

		titleEdit = (EditText) findViewById(R.id.iradio_title_edit);
		titleEdit.setText(this.radio.getName());
		
		urlEdit = (EditText) findViewById(R.id.iradio_url_edit);
		urlEdit.setText(this.radio.getUrl());
		
		buttonSave.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {

				Bundle bundle = new Bundle();

				// The title is checked first, so with both fields empty only the title alert
				// appears.
				if (titleEdit.getEditableText().toString() != null
						&& titleEdit.getEditableText().toString().length() != 0) {

					if (urlEdit.getEditableText().toString() != null
							&& urlEdit.getEditableText().toString().length() != 0) {
						radio.setName(titleEdit.getEditableText().toString());
						radio.setUrl(urlEdit.getEditableText().toString());
						dbAdapter.updateInternetRadio(radio);
						finish();
					} else {
						// setDialogTheme applies only while the alert is built and shown;
						// resetTheme runs right after show() returns.
						Helper.setDialogTheme(InternetRadioEdit.this);
						new AlertDialog.Builder(InternetRadioEdit.this)
							.setMessage(pref.getText(T.MESSAGE_FILL_URL_FIELD))
								.setPositiveButton("OK", null).show();
						pref.resetTheme();
					}
				} else {
					Helper.setDialogTheme(InternetRadioEdit.this);
					new AlertDialog.Builder(InternetRadioEdit.this)
						.setMessage(pref.getText(T.MESSAGE_FILL_TITLE_FIELD))
							.setPositiveButton("OK", null).show();
					pref.resetTheme();
				}

			}
		});
		buttonDelete.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {

				Helper.setDialogTheme(InternetRadioEdit.this);
				new AlertDialog.Builder(InternetRadioEdit.this).setIcon(R.drawable.alert_dialog_icon)
				.setTitle(pref.getText(T.QUESTION_ENTRY_REMOVED))
				.setPositiveButton(pref.getText(T.OK), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Deletion happens only on OK; Cancel leaves the record and just closes
						// the dialog.
						dbAdapter.deleteInternetRadio(radio);
						finish();
						Helper.showMessage(InternetRadioEdit.this, pref.getText(T.MESSAGE_ENTRY_REMOVED));
					}
				}).setNegativeButton(pref.getText(T.CANCEL), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						/* User clicked Cancel */
					}
				}).show();
				pref.resetTheme();

			}
		});
		buttonCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {

				finish();

			}
		});

	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		ActionHelper.createOptionMenu(this, menu);
		// Returning true makes the menu show.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every item is reported as handled, whether or not ActionHelper acts on it.
		ActionHelper.startMenuActivity(this, item.getItemId());
		return true;
	}

	private ObvizoPreferences pref;

}
