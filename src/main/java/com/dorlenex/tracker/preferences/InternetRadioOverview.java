/*
 * Lists the names of all internet radio stations and opens InternetRadioEdit for a tapped row or
 * for a new station. fillList reads column 1 of the station cursor into a string array and closes
 * the cursor. A tap reopens the cursor, moves to the tapped position and passes column 0 as "_id",
 * while New passes id 0. After any return from the editor the list is refilled.
 */
package com.dorlenex.tracker.preferences;

import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;

import com.dorlenex.tracker.R;
import com.dorlenex.tracker.helper.ActionHelper;
import com.dorlenex.tracker.media.db.InternetRadioDbAdapter;

/**
 * Display a list of all internet radio stations.
 * 
 */
public class InternetRadioOverview extends ListActivity {

	private static final int START_ACTIVITY = 1;

	private InternetRadioDbAdapter dbAdapter;
	private Cursor radioCursor;
	private ObvizoPreferences pref;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		pref = ObvizoPreferences.getInstance(this);

		setContentView(R.layout.local_media_overview);

		fillList();

		ImageButton buttonNew = (ImageButton) findViewById(R.id.button_new);
		ImageButton buttonFinish = (ImageButton) findViewById(R.id.button_finish);

		buttonNew.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {

				Intent i = new Intent(InternetRadioOverview.this, InternetRadioEdit.class);
				i.putExtra("_id", 0);
				startActivityForResult(i, START_ACTIVITY);

			}
		});

		buttonFinish.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {

				finish();

			}
		});
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		Intent i = new Intent(InternetRadioOverview.this, InternetRadioEdit.class);
		dbAdapter = InternetRadioDbAdapter.getInstance(this);
		radioCursor = dbAdapter.getInternetRadios();
		// Row position must match list position, which holds only while getInternetRadios returns
		// the same rows in the same order as when fillList ran.
		radioCursor.moveToPosition(position);
		i.putExtra("_id", radioCursor.getInt(0));
		radioCursor.close();
		startActivityForResult(i, START_ACTIVITY);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// requestCode and resultCode are ignored, so even a Close without saving refills the list.
		fillList();
	}

	private void fillList() {
		dbAdapter = InternetRadioDbAdapter.getInstance(this);
		radioCursor = dbAdapter.getInternetRadios();

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.row_landscape,
				dbAdapter.cursorToArray(this.radioCursor, 1));

		// The cursor is closed before the adapter is set, so the array from cursorToArray must
		// already hold the names.
		radioCursor.close();
		setListAdapter(adapter);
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
