/*
 * Presents a browse screen whose buttons and free-text search each open a music listing activity.
 * A tap on a character button passes that single character to startMusikDirList, which launches
 * MusikDirList with it as the "filter" extra. The search button instead passes the typed text as
 * "extendedfilter" to MusikFileList. Both paths send the same fixed "url" and "prefix" fields, so
 * every listing is built against one server address and one path prefix. The options menu opens
 * the preferences overview or the main screen.
 */
package com.dorlenex.tracker.media;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;

import com.obvizo.library.i18n.T;
import com.dorlenex.tracker.R;
import com.dorlenex.tracker.preferences.ObvizoPreferences;
import com.dorlenex.tracker.preferences.Overview;

public class Server extends Activity {
	/**
	 * Holds the search field found in onCreate; the search button's listener reads it at click
	 * time, so the text used is whatever is typed when the button is tapped.
	 */
	private EditText searchText;
	/**
	 * Menu item ids built from Menu.FIRST so the three are distinct; onOptionsItemSelected
	 * switches on these same values.
	 */
	private static final int MENU_PROPERTIES = Menu.FIRST;
	private static final int MENU_MOUNTPOINTS = Menu.FIRST + 1;
	private static final int MENU_DUMMY = Menu.FIRST + 2;

	/**
	 * Single request code shared by every startActivityForResult call here, so a returned result
	 * cannot be traced by its code to the screen that produced it.
	 */
	private static final int ACTIVITY_CREATE = 0;

	/**
	 * Assigned in onCreate and read in onCreateOptionsMenu for the preferences label; the options
	 * menu is built after onCreate, so it is set by then.
	 */
	private ObvizoPreferences pref;

	/**
	 * Sent unchanged as the "url" extra with each listing launch, from both branches of
	 * startMusikDirList.
	 */
	protected final String url = "http://radio-host.example/apps/controller/start.jsp";
	/**
	 * Sent as the "prefix" extra alongside url; the listing screens receive it exactly as given.
	 */
	protected final String prefix = "/mp3/";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		pref = ObvizoPreferences.getInstance(this);

		// The layout must be set before any findViewById below, otherwise each lookup returns null
		// and the setOnClickListener calls throw.
		setContentView(R.layout.search_portrait);
		searchText = (EditText) findViewById(R.id.searchtext);

		Button buttonSearch = (Button) findViewById(R.id.buttonSearch);

		// Buttons for "0", "a" through "w" and "z"; each one gets a listener that passes exactly
		// its own single-character filter, so tapping buttonc sends "c".
		Button button0 = (Button) findViewById(R.id.button0);
		Button buttona = (Button) findViewById(R.id.buttona);
		Button buttonb = (Button) findViewById(R.id.buttonb);
		Button buttonc = (Button) findViewById(R.id.buttonc);
		Button buttond = (Button) findViewById(R.id.buttond);
		Button buttone = (Button) findViewById(R.id.buttone);
		Button buttonf = (Button) findViewById(R.id.buttonf);
		Button buttong = (Button) findViewById(R.id.buttong);
		Button buttonh = (Button) findViewById(R.id.buttonh);
		Button buttoni = (Button) findViewById(R.id.buttoni);
		Button buttonj = (Button) findViewById(R.id.buttonj);
		Button buttonk = (Button) findViewById(R.id.buttonk);
		Button buttonl = (Button) findViewById(R.id.buttonl);
		Button buttonm = (Button) findViewById(R.id.buttonm);
		Button buttonn = (Button) findViewById(R.id.buttonn);
		Button buttono = (Button) findViewById(R.id.buttono);
		Button buttonp = (Button) findViewById(R.id.buttonp);
		Button buttonq = (Button) findViewById(R.id.buttonq);
		Button buttonr = (Button) findViewById(R.id.buttonr);
		Button buttons = (Button) findViewById(R.id.buttons);
		Button buttont = (Button) findViewById(R.id.buttont);
		Button buttonu = (Button) findViewById(R.id.buttonu);
		Button buttonv = (Button) findViewById(R.id.buttonv);
		Button buttonw = (Button) findViewById(R.id.buttonw);
		Button buttonz = (Button) findViewById(R.id.buttonz);

		// Each character listener calls the one-argument overload, which fixes extendedFilter to
		// false and so opens the directory list.
		button0.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				startMusikDirList("0");
			}

		});
		buttona.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				startMusikDirList("a");
			}

		});
		buttonb.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				startMusikDirList("b");
			}

		});
		buttonc.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				startMusikDirList("c");
			}

		});
		buttond.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				startMusikDirList("d");
			}

		});
		buttone.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				startMusikDirList("e");
			}

		});
		buttonf.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				startMusikDirList("f");
			}

		});
		buttong.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				startMusikDirList("g");
			}

		});
		buttonh.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				startMusikDirList("h");
			}

		});
		buttoni.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				startMusikDirList("i");
			}

		});
		buttonj.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				startMusikDirList("j");
			}

		});
		buttonk.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				startMusikDirList("k");
			}

		});
		buttonl.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				startMusikDirList("l");
			}

		});
		buttonm.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				startMusikDirList("m");
			}

		});
		buttonn.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				startMusikDirList("n");
			}

		});
		buttono.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				startMusikDirList("o");
			}

		});
		buttonp.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				startMusikDirList("p");
			}

		});
		buttonq.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				startMusikDirList("q");
			}

		});
		buttonr.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				startMusikDirList("r");
			}

		});
		buttons.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				startMusikDirList("s");
			}

		});

		buttont.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				startMusikDirList("t");
			}

		});
		buttonu.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				startMusikDirList("u");
			}

		});
		buttonv.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				startMusikDirList("v");
			}

		});
		buttonw.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				startMusikDirList("w");
			}

		});
		buttonz.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				startMusikDirList("z");
			}

		});

		// Search uses the two-argument form with true, routing the typed text, which may be empty,
		// into "extendedfilter" for the file list instead of "filter".
		buttonSearch.setOnClickListener(new OnClickListener() {

			public void onClick(View view) {
				startMusikDirList(searchText.getText().toString(), true);
			}

		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Each item sits in its own group (0, 1, 2) with order 0; these ids must match the cases
		// in onOptionsItemSelected.
		menu.add(0, MENU_PROPERTIES, 0, pref.getText(T.PREFERENCES));
		menu.add(1, MENU_MOUNTPOINTS, 0, "Übersicht");
		menu.add(2, MENU_DUMMY, 0, "Dummy");
		// Returning true makes the menu show.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Stays false for any id not matched below, leaving items this activity did not add to the
		// framework's default handling.
		boolean result = false;
		Intent i;
		switch (item.getItemId()) {
		case MENU_PROPERTIES:
			i = new Intent(this, Overview.class);
			startActivityForResult(i, ACTIVITY_CREATE);
			result = true;
			break;
		case MENU_MOUNTPOINTS:
			i = new Intent(this, com.dorlenex.tracker.main.class);
			startActivityForResult(i, ACTIVITY_CREATE);
			result = true;
			break;
		// Consumes the selection without starting anything.
		case MENU_DUMMY:
			result = true;
			break;
		}

		return result;
	}

	/**
	 * Shortcut for the character buttons: same as calling the two-argument form with
	 * extendedFilter false.
	 */
	private void startMusikDirList(String filter) {
		this.startMusikDirList(filter, false);
	}

	/**
	 * Picks the target by extendedFilter: true opens MusikFileList with "filter" empty and the
	 * text in "extendedfilter"; false opens MusikDirList with the text in "filter" and
	 * "extendedfilter" empty. Either way one of the two filter extras is always the empty string,
	 * and url and prefix are attached identically.
	 */
	private void startMusikDirList(String filter, boolean extendedFilter) {
		Intent i;
		if (extendedFilter) {
			i = new Intent(this, com.dorlenex.tracker.musik.MusikFileList.class);
			i.putExtra("filter", "");
			i.putExtra("extendedfilter", filter);
			i.putExtra("url", url);
			i.putExtra("prefix", prefix);
			startActivityForResult(i, ACTIVITY_CREATE);
		} else {
			i = new Intent(this, com.dorlenex.tracker.musik.MusikDirList.class);
			i.putExtra("filter", filter);
			i.putExtra("extendedfilter", "");
			i.putExtra("url", url);
			i.putExtra("prefix", prefix);
			startActivityForResult(i, ACTIVITY_CREATE);
		}

	}
}
