/*
 * Offers a letter index (0 and a to z) for browsing radio stations stored in a local database,
 * plus a button that opens the country selection. On creation, refreshIndex asks FmDbAdapter
 * whether station data must be inserted first. If so, a progress dialog shows while InsertTask
 * fills the database and replaces this screen with a fresh instance. If not, it reads which
 * letters have stations and greys out the buttons of letters without any. An enabled letter opens
 * FMList filtered by first letter, and an OK result from a child screen restarts this screen so
 * the index is rebuilt.
 */
package com.dorlenex.tracker.fm;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Gallery;

import com.obvizo.library.i18n.T;
import com.obvizo.library.i18n.Texte;
import com.dorlenex.tracker.R;
import com.dorlenex.tracker.fm.db.FmDbAdapter;
import com.dorlenex.tracker.helper.ActionHelper;
import com.dorlenex.tracker.helper.Helper;
import com.dorlenex.tracker.helper.MenuHelper;
import com.dorlenex.tracker.media.db.MediaDbAdapter;
import com.dorlenex.tracker.preferences.ObvizoPreferences;

import java.util.HashSet;

/*
 * User interface for searching for public internet radio stations on the basis of different values. The values need to
 * be present in the local DB on the device.
 */

public class FMSearch extends Activity {

	private static final int VOICE_RECOGNITION_REQUEST_CODE = 1;

	private static final int MENU_PROPERTIES = 1;
	private static final int MENU_MOUNTPOINTS = 2;
	private static final int MENU_DUMMY = 3;

	/**
	 * Request code shared by every child screen started here; onActivityResult restarts this
	 * screen only for this code with RESULT_OK.
	 */
	private static final int START_ACTIVITY = 0;

	/**
	 * Fetched again before each use and closed right after.
	 */
	private FmDbAdapter dbAdapter;
	/**
	 * Letters with no station; stays null when the insert path is taken, and then
	 * setButtonListener makes every letter clickable.
	 */
	private HashSet<String> letterSet;

	/**
	 * Each button field holds what prepareButton returned for its letter, the view with the
	 * matching id in the current layout.
	 */
	private AutoCompleteTextView searchText;
	private Button buttona;
	private Button buttonb;
	private Button buttonc;
	private Button buttond;
	private Button buttone;
	private Button buttonf;
	private Button buttong;
	private Button buttonh;
	private Button buttoni;
	private Button buttonj;
	private Button buttonk;
	private Button buttonl;
	private Button buttonm;
	private Button buttonn;
	private Button buttono;
	private Button buttonp;
	private Button buttonq;
	private Button buttonr;
	private Button buttons;
	private Button buttont;
	private Button buttonu;
	private Button buttonv;
	private Button buttonw;
	private Button buttonx;
	private Button buttony;
	private Button buttonz;
	private Button button0;
	private CheckBox checkboxAsDefault;

    /**
     * Shown without a cancel option while InsertTask runs, and dismissed by that task.
     */
    private ProgressDialog pd;

    private ObvizoPreferences pref;
    private Texte t;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pref = ObvizoPreferences.getInstance(this);
        // display rotation 0 uses the portrait layout
        if (getWindowManager().getDefaultDisplay().getOrientation() == 0) {
            setContentView(R.layout.search_fm_portrait);
        } else setContentView(R.layout.search_fm_landscape);
        t = pref.getTexte();
        // The footer gallery lists last-used media with the radio entry marked.
        Gallery gallery = (Gallery) findViewById(R.id.gallery_footer);
        MenuHelper helper = new MenuHelper(this, MenuHelper.EntryType.LASTMEDIA);
        helper.initGallery(gallery, MenuHelper.MenuEntries.RADIO);
        Button buttonCountry = (Button) findViewById(R.id.button_country);
        buttonCountry.setText(t.get(T.COUNTRIES));
    	// Must run after setContentView, because prepareButton looks the buttons up by id in
    	// whichever layout was chosen.
    	refreshIndex();
    	buttonCountry.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
                Intent i = new Intent(FMSearch.this, FMSelectList.class);
                // Started for result so that OK from the country selection makes onActivityResult
                // restart this screen.
                startActivityForResult(i,START_ACTIVITY);
			}
		});
	}

	/**
	 * Decides between loading the station data and reading the letter index, then wires all 27
	 * letter buttons from letterSet.
	 */
	private void refreshIndex() {
		boolean isInsert = false;

	    dbAdapter = FmDbAdapter.getInstance(this);
	    try {
    		// If isInsert throws, the exception is dropped and isInsert stays false, so the letter
    		// index path runs.
    		isInsert = dbAdapter.isInsert(false);
	    }catch (Exception e){
	    }finally {
	    	// Closed in finally on both success and exception.
	    	dbAdapter.close();
	    }
        if(isInsert) {
            // The dialog theme is applied only while the dialog is created and is reset right
            // after.
            Helper.setDialogTheme(this);
            pd = ProgressDialog.show(this, t.get(T.MESSAGE_PLEASE_WAIT), t.get(T.MESSAGE_UPDATE_FM), true, false);
            pref.resetTheme();
    	    new InsertTask().execute();
        }
        if(!isInsert){
            	dbAdapter = FmDbAdapter.getInstance(this);
         	    // Letters come from the first column of each row of this cursor; see
         	    // getSearchLetterSet.
         	    Cursor cursor = dbAdapter.getSearchLetters();
         	    letterSet = getSearchLetterSet(cursor);
        	    if(cursor != null) {
        	    	cursor.close();
        	    }
        	    dbAdapter.close();
        }
        // Each call finds the button and either greys it or attaches a click listener.
        button0 = prepareButton("0", letterSet);
        buttona = prepareButton("a", letterSet);
        buttonb = prepareButton("b", letterSet);
        buttonc = prepareButton("c", letterSet);
        buttond = prepareButton("d", letterSet);
        buttone = prepareButton("e", letterSet);
        buttonf = prepareButton("f", letterSet);
        buttong = prepareButton("g", letterSet);
        buttonh = prepareButton("h", letterSet);
        buttoni = prepareButton("i", letterSet);
        buttonj = prepareButton("j", letterSet);
        buttonk = prepareButton("k", letterSet);
        buttonl = prepareButton("l", letterSet);
        buttonm = prepareButton("m", letterSet);
        buttonn = prepareButton("n", letterSet);
        buttono = prepareButton("o", letterSet);
        buttonp = prepareButton("p", letterSet);
        buttonq = prepareButton("q", letterSet);
        buttonr = prepareButton("r", letterSet);
        buttons = prepareButton("s", letterSet);
        buttont = prepareButton("t", letterSet);
        buttonu = prepareButton("u", letterSet);
        buttonv = prepareButton("v", letterSet);
        buttonw = prepareButton("w", letterSet);
        buttonx = prepareButton("x", letterSet);
        buttony = prepareButton("y", letterSet);
        buttonz = prepareButton("z", letterSet);
    }


	/**
	 * Opens FMList limited to stations whose first letter is filter, using FIRSTLETTER search; it
	 * is started for result so an OK result restarts this screen.
	 */
	private void startMusikDirList(String filter) {
		// start list and tell them which filter is used
        Intent i = new Intent(this, FMList.class);
        i.putExtra("filter", filter);
		i.putExtra("searchtype", MediaDbAdapter.SearchType.FIRSTLETTER.toString());
		startActivityForResult(i, START_ACTIVITY);
	}

	// returns the letters for which no station exists
	private HashSet<String> getSearchLetterSet(Cursor cursor) {

	    // Starts with all 27 index keys and removes every character found anywhere in column 0 of
	    // any row. For example, rows "abc" and "x0" leave 22 keys: d to w, y and z. Matching is
	    // exact, so an upper-case "A" does not remove "a".
	    HashSet<String> checkSet = new HashSet<String>();
	    checkSet.add("0");
	    checkSet.add("a");
	    checkSet.add("b");
	    checkSet.add("c");
	    checkSet.add("d");
	    checkSet.add("e");
	    checkSet.add("f");
	    checkSet.add("g");
	    checkSet.add("h");
	    checkSet.add("i");
	    checkSet.add("j");
	    checkSet.add("k");
	    checkSet.add("l");
	    checkSet.add("m");
	    checkSet.add("n");
	    checkSet.add("o");
	    checkSet.add("p");
	    checkSet.add("q");
	    checkSet.add("r");
	    checkSet.add("s");
	    checkSet.add("t");
	    checkSet.add("u");
	    checkSet.add("v");
	    checkSet.add("w");
	    checkSet.add("x");
	    checkSet.add("y");
	    checkSet.add("z");

        // The loop starts before the first row, so every row is visited once.
        while(cursor.moveToNext()) {
        	char[] cursorArray = cursor.getString(0).toCharArray();
            for(int i=0; i<cursorArray.length; i++) {

        		String str = Character.toString(cursorArray[i]);
        		if(checkSet.contains(str)) {
        			checkSet.remove(str);
        		}
    		}
        }
		return checkSet;
	}

	/**
	 * Maps the letter to its button id through the chain below, attaches the letter's listener and
	 * returns the button.
	 */
	private Button prepareButton(final String letter, HashSet<String> letterSet){
		Button returnButton = null;
		if("0".equals(letter)){
			returnButton = (Button)findViewById(R.id.button0);
		}else if("a".equals(letter)){
			returnButton = (Button)findViewById(R.id.buttona);
		}else if("b".equals(letter)){
			returnButton = (Button)findViewById(R.id.buttonb);
		}else if("c".equals(letter)){
			returnButton = (Button)findViewById(R.id.buttonc);
		}else if("d".equals(letter)){
			returnButton = (Button)findViewById(R.id.buttond);
		}else if("e".equals(letter)){
			returnButton = (Button)findViewById(R.id.buttone);
		}else if("f".equals(letter)){
			returnButton = (Button)findViewById(R.id.buttonf);
		}else if("g".equals(letter)){
			returnButton = (Button)findViewById(R.id.buttong);
		}else if("h".equals(letter)){
			returnButton = (Button)findViewById(R.id.buttonh);
		}else if("i".equals(letter)){
			returnButton = (Button)findViewById(R.id.buttoni);
		}else if("j".equals(letter)){
			returnButton = (Button)findViewById(R.id.buttonj);
		}else if("k".equals(letter)){
			returnButton = (Button)findViewById(R.id.buttonk);
		}else if("l".equals(letter)){
			returnButton = (Button)findViewById(R.id.buttonl);
		}else if("m".equals(letter)){
			returnButton = (Button)findViewById(R.id.buttonm);
		}else if("n".equals(letter)){
			returnButton = (Button)findViewById(R.id.buttonn);
		}else if("o".equals(letter)){
			returnButton = (Button)findViewById(R.id.buttono);
		}else if("p".equals(letter)){
			returnButton = (Button)findViewById(R.id.buttonp);
		}else if("q".equals(letter)){
			returnButton = (Button)findViewById(R.id.buttonq);
		}else if("r".equals(letter)){
			returnButton = (Button)findViewById(R.id.buttonr);
		}else if("s".equals(letter)){
			returnButton = (Button)findViewById(R.id.buttons);
		}else if("t".equals(letter)){
			returnButton = (Button)findViewById(R.id.buttont);
		}else if("u".equals(letter)){
			returnButton = (Button)findViewById(R.id.buttonu);
		}else if("v".equals(letter)){
			returnButton = (Button)findViewById(R.id.buttonv);
		}else if("w".equals(letter)){
			returnButton = (Button)findViewById(R.id.buttonw);
		}else if("x".equals(letter)){
			returnButton = (Button)findViewById(R.id.buttonx);
		}else if("y".equals(letter)){
			returnButton = (Button)findViewById(R.id.buttony);
		}else if("z".equals(letter)){
			returnButton = (Button)findViewById(R.id.buttonz);
		}
		setButtonListener(returnButton, letter, letterSet);

		return returnButton;
	}

	/**
	 * A letter in letterSet has no station, so its text turns grey and it gets no listener, which
	 * makes a tap do nothing. Every other letter opens the list filtered by that letter.
	 */
	private void setButtonListener(Button button, final String letter, HashSet<String> letterSet){
		if(letterSet != null && letterSet.contains(letter)){
			button.setTextColor(getResources().getColor(R.color.solid_grey));
		}else{
			button.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					FMSearch.this.startMusikDirList(letter);
				}
			});
		}
	}

	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

            // The current instance finishes and a new one starts, so onCreate runs again and
            // re-reads letters and countries.
            if (requestCode == START_ACTIVITY && resultCode == RESULT_OK) {
                    finish();
                    Intent i = new Intent(this, FMSearch.class);
                    startActivityForResult(i, START_ACTIVITY);

            }
	}

	/**
	 * Loads the station data through initObvizoFM with the home path from preferences. It then
	 * finishes this screen, starts a new one that reads the letters from the filled database, and
	 * dismisses the progress dialog.
	 */
	private class InsertTask extends AsyncTask<Object, Object, Object> {
		@Override
		protected Object doInBackground(Object... params) {
	    	FmDbAdapter fmAdapter =	FmDbAdapter.getInstance(FMSearch.this);
	    	fmAdapter.initObvizoFM(pref.getObvizoHome());

            FMSearch.this.finish();
            Intent i = new Intent(FMSearch.this, FMSearch.class);
            startActivityForResult(i, START_ACTIVITY);
            pd.dismiss();
			return null;
		}
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true makes Android show the menu that ActionHelper filled.
        ActionHelper.createOptionMenu(this, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every selection goes to ActionHelper with its item id, and true marks the event as
        // consumed.
        ActionHelper.startMenuActivity(this, item.getItemId());
        return true;
    }

}
