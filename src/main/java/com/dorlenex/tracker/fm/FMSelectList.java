/*
 * Lets the user tick countries from a fixed list of twelve and stores the choice through
 * FmDbAdapter, replacing the countries stored before. Translated names fill the list, while a
 * parallel array holds the three-letter codes written to the database. OK saves and finishes;
 * close finishes without saving.
 */
package com.dorlenex.tracker.fm;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.database.Cursor;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.obvizo.library.i18n.T;
import com.obvizo.library.i18n.Texte;
import com.dorlenex.tracker.R;
import com.dorlenex.tracker.fm.db.FmDbAdapter;
import com.dorlenex.tracker.helper.ActionHelper;
import com.dorlenex.tracker.helper.Helper;
import com.dorlenex.tracker.media.entities.Folder;
import com.dorlenex.tracker.preferences.ObvizoPreferences;

import java.util.ArrayList;

public class FMSelectList extends ListActivity {

	private String url = "";
	private String prefix = "";
	private String filter = "";
	private String searchType = "";

	private static final int START_ACTIVITY = 0;
	private FmDbAdapter dbAdapter;

	Folder folder;

    ArrayList<String> fileList = new ArrayList<String>();

	private Cursor folderCursor;
	private String[] playlistArray;

    private ObvizoPreferences pref;

	/**
	 * The two arrays are parallel: index i holds the display name and the stored code of list
	 * position i, and both need 12 slots.
	 */
	private String[] countryNameArray = new String [12];
	private String[] countryIsoArray = new String [12];

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pref = ObvizoPreferences.getInstance(this);

        setContentView(R.layout.fm_country_select_list);
        LinearLayout layout = (LinearLayout) findViewById(R.id.layout_fm_country_select_list);
        Texte t = pref.getTexte();
		// Position 0 is the all-countries entry; its code is never stored.
		countryNameArray[0]=t.get(T.ALL);
		countryNameArray[1]=t.get(T.USA);
		countryNameArray[2]=t.get(T.GERMANY);
		countryNameArray[3]=t.get(T.GREAT_BRITAIN);
		countryNameArray[4]=t.get(T.FRANCE);
		countryNameArray[5]=t.get(T.SPAIN);
		countryNameArray[6]=t.get(T.NETHERLANDS);
		countryNameArray[7]=t.get(T.CANADA);
		countryNameArray[8]=t.get(T.CHINA);
		countryNameArray[9]=t.get(T.AMS);
		countryNameArray[10]=t.get(T.AMC);
		countryNameArray[11]=t.get(T.OTHER);
		countryIsoArray[0]="ALL";
		countryIsoArray[1]="USA";
		countryIsoArray[2]="DEU";
		countryIsoArray[3]="GBR";
		countryIsoArray[4]="FRA";
		countryIsoArray[5]="ESP";
		countryIsoArray[6]="NLD";
		countryIsoArray[7]="CAN";
		countryIsoArray[8]="CHN";
		countryIsoArray[9]="AMS";
		countryIsoArray[10]="AMC";
		countryIsoArray[11]="OTH";

		getIntent();
		// Multiple-choice mode lets any number of rows be ticked, and setItemsCanFocus(false)
		// leaves a row tap to toggle its check.
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.row_multiple_choice, countryNameArray);
		setListAdapter(adapter);
		ListView listView = getListView();
		listView.setItemsCanFocus(false);
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

		ImageButton buttonOk = (ImageButton)findViewById(R.id.button_ok);
		ImageButton buttonClose = (ImageButton)findViewById(R.id.button_close);

		buttonOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				SparseBooleanArray sa = getListView().getCheckedItemPositions();
				// With no position checked, a dialog asks for a selection and the screen stays
				// open.
				if(sa.indexOfValue(true) >= 0) {
					// Stored countries are deleted before the new ones are inserted, so only the
					// latest selection remains.
					dbAdapter = FmDbAdapter.getInstance(FMSelectList.this);
					dbAdapter.initObvizoFM(pref.getObvizoHome());
					dbAdapter.deleteCountries();
				    boolean allCountries = false;
					// Keys of the sparse array are in ascending order, so a ticked position 0 is
					// seen first and sets allCountries, and nothing else is inserted. For example,
					// ticking 0 and 2 stores nothing, while ticking 2 and 4 stores DEU and FRA.
					for(int i=0; i < sa.size(); i++){
						// positions that were unchecked again stay in the array with value false
						if(!sa.valueAt(i)){
							continue;
						}
						int selectedCountry = sa.keyAt(i);
						if(selectedCountry == 0){
							allCountries = true;
						}
						if(selectedCountry > 0 && !allCountries){
							dbAdapter.insertCountry(countryIsoArray[selectedCountry]);
						}
					}
					finish();
				}
				else{
					// The dialog theme is applied while the dialog is built and reset after it is
					// shown.
					Helper.setDialogTheme(FMSelectList.this);
					new AlertDialog.Builder(FMSelectList.this)
							.setMessage(pref.getText(T.MESSAGE_SELECT_ENTRIES))
							.setPositiveButton("OK", null).show();
					pref.resetTheme();
				}
			}
		});

		buttonClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Leaves without touching the stored countries.
				finish();
			}
		});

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
