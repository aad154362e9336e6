/*
 * Shows the second settings level as a list of four entries: language, theme, configuration
 * directory and speak interval, handled at positions 0 to 3 in onListItemClick. The theme and
 * speak interval entries open choice dialogs built from a list adapter; a saved choice finishes
 * this screen and opens the home activity. The directory entry starts a picker for a result, and
 * onActivityResult stores the picked path on the radio folder and refreshes that folder's media.
 * The action bar carries a single home icon.
 */
package com.dorlenex.tracker.preferences;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.obvizo.library.i18n.T;
import com.obvizo.library.i18n.Texte;
import com.dorlenex.tracker.R;
import com.dorlenex.tracker.entities.SyncPreference;
import com.dorlenex.tracker.entities.SyncPreference.Market;
import com.dorlenex.tracker.fm.db.FmDbAdapter;
import com.dorlenex.tracker.helper.Helper;
import com.dorlenex.tracker.media.db.FolderDbAdapter;
import com.dorlenex.tracker.media.db.MediaDbAdapter;
import com.dorlenex.tracker.media.entities.Folder;
import com.dorlenex.tracker.radio.player.adapter.MenuListAdapter;
import com.dorlenex.tracker.radio.player.adapter.MenuListEntry;
import com.dorlenex.tracker.ui.HomeActivity;

import java.util.ArrayList;

public class OverviewSub extends SherlockListActivity {
	/**
	 * Id of the home menu item.
	 */
	private static final int START_ACTIVITY = Menu.FIRST;
	/**
	 * Request code passed to the directory picker and checked again in onActivityResult, so both
	 * places must use this same value.
	 */
	private static final int CHANGE_RECORDINGDIR = 2;

	/**
	 * the preferences
	 */
	private ObvizoPreferences pref;

	private FmDbAdapter dbAdapter;

	private String recordingText = "";

	/**
	 * Sets the action bar title and adds a home icon that is always shown.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		setTheme(R.style.Theme_Sherlock);
		final ActionBar actionBar = getSupportActionBar();
		actionBar.setTitle("Settings");

	    menu.add(0, START_ACTIVITY, 0, "").setIcon(R.drawable.home_white).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	    return true;
	}

	/**
	 * Opens the home activity for the home item and leaves this screen open; other items return
	 * false and stay unhandled here.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	 	    case START_ACTIVITY:
	 	    	Intent i = new Intent(this, HomeActivity.class);
	 	        startActivity(i);
	 	        return true;
	     }
	    return false;
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		pref = ObvizoPreferences.getInstance(this);

        setTheme(R.style.Theme_Sherlock);
        setContentView(R.layout.list_gallery);

        SyncPreference syncPref;

        boolean complete = true;
        boolean home = false;

        try {
	        syncPref = pref.getSyncPreference();
	        Market market = syncPref.getMarket();
	        if (market == Market.AMAZON) {
	        	complete = false;
	        }
	        else if (market == Market.HOMEPLACE) {
	        	home = true;
	        }
        }
        catch (Exception e) {

        }

        Texte t = pref.getTexte();

        obtainStyledAttributes(R.styleable.Theme).recycle();

        int imageid = R.drawable.settings_grey;

   		// The order here fixes the positions in onListItemClick: 0 language, 1 theme, 2
   		// configuration directory, 3 speak interval.
   		ArrayList<MenuListEntry> menuList = new ArrayList<MenuListEntry>();
   		menuList.add(new MenuListEntry(				imageid,
   																				t.get(T.LANGUAGE)));
   		menuList.add(new MenuListEntry(				imageid,
   																				"Theme"));
   		menuList.add(new MenuListEntry(				imageid,
   																				t.get(T.CONFIG_DIR)));
   		menuList.add(new MenuListEntry(				imageid,
   																				t.get(T.SPEAK_INTERVALL)));

   		MenuListAdapter adapter = new MenuListAdapter(this, menuList);

        setListAdapter(adapter);

        ListView lv = getListView();
        lv.setTextFilterEnabled(true);
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, final long id) {
    	Texte t = pref.getTexte();

    	switch (position) {
	    	case 0:
	        {
	        	Intent languageIntent = new Intent(this, Language.class);
	        	startActivity(languageIntent);

		    	break;
	        }
	    	case 1:
	    	{
	    	    pref.resetTheme();

		  	   	ArrayList<MenuListEntry> menuList = new ArrayList<MenuListEntry>();
		   		menuList.add(new MenuListEntry(
		   				R.drawable.blank_line,
		   				t.get(T.BLACK)));

		   		menuList.add(new MenuListEntry(
		   				R.drawable.blank_line,
		   				t.get(T.GREEN)));

		   		menuList.add(new MenuListEntry(
		   				R.drawable.blank_line,
		   				t.get(T.BLUE)));

		   		MenuListAdapter adapter = new MenuListAdapter(this, menuList, true);

		  	    new AlertDialog.Builder(this)
		          .setTitle("Theme")
		          .setAdapter(adapter, new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int which) {
		            	// The dialog index maps to a style in the order the entries were added: 0
		            	// black, 1 green, 2 blue. After saving, this screen finishes and the home
		            	// activity starts.
		            	switch (which) {
		            		case 0: pref.setTheme(R.style.Theme_WhiteOnBlack); break;
		            		case 1: pref.setTheme(R.style.Theme_Green); break;
		            		case 2: pref.setTheme(R.style.Theme_Blue); break;
		            	}
		              	finish();

		            	Intent intent = new Intent(OverviewSub.this, HomeActivity.class);
		            	startActivity(intent);
		            }
		          }).show();

		  	    break;
	    	}
	    	case 2:
	    	{
	    		// The picker opens in the radio folder's current directory and shows the header
	    		// and footer texts. It returns the chosen path as the pickeddir extra, which
	    		// onActivityResult handles under CHANGE_RECORDINGDIR.
	    		FolderDbAdapter fdbAdapter = FolderDbAdapter.getInstance(this);
	    		Folder radioFolder = fdbAdapter.getLocalFolder(fdbAdapter.getRadioFolderId(this));
	    		Intent radioIntent = new Intent(this, DirectoryPicker.class);
	    		radioIntent.putExtra("startdir", radioFolder.getDirectory());
	    		radioIntent.putExtra("headertext", t.get(T.LOCAL_DIRPICKER_HEADER));
	    		radioIntent.putExtra("footertext", t.get(T.LOCAL_DIRPICKER_FOOTER));
	    		startActivityForResult(radioIntent, CHANGE_RECORDINGDIR);

		    	break;
	    	}
	    	case 3:
	    	{
		    	pref.resetTheme();

		    	ArrayList<MenuListEntry> menuList = new ArrayList<MenuListEntry>();
		   		menuList.add(new MenuListEntry(
		   				R.drawable.blank_line,
		   				t.get(T.DEACTIVE)));

		   		menuList.add(new MenuListEntry(
		   				R.drawable.blank_line,
		   				"1 min"));

		   		menuList.add(new MenuListEntry(
		   				R.drawable.blank_line,
		   				"3 min"));

		   		menuList.add(new MenuListEntry(
		   				R.drawable.blank_line,
		   				"5 min"));

		   		menuList.add(new MenuListEntry(
		   				R.drawable.blank_line,
		   				"7 min"));

		   		menuList.add(new MenuListEntry(
		   				R.drawable.blank_line,
		   				"10 min"));


		   		MenuListAdapter adapter = new MenuListAdapter(this, menuList, true);

		  	    new AlertDialog.Builder(this)
		          .setTitle(t.get(T.SPEAK_INTERVALL))
		          .setAdapter(adapter, new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int which) {
		            	SyncPreference syncPref = pref.getSyncPreference();

		            	// Index 0, the deactivate entry, keeps 0. Indices 1 to 5 map to
		            	// milliseconds that match their labels; for example, index 3 gives 300000
		            	// ms, which is 5 min.
		            	long speakint = 0;

		            	switch (which) {
		            		case 1: speakint = 60000; break;
		            		case 2: speakint = 180000; break;
		            		case 3: speakint = 300000; break;
		            		case 4: speakint = 420000; break;
		            		case 5: speakint = 600000; break;
		            	}

		            	Intent intent;
		            	// Without the full version, only off and 1 min can be saved; a longer
		            	// choice opens the billing screen and leaves the stored interval as it
		            	// was. Example: index 2 gives 180000, which is above 60000, so billing
		            	// opens and this screen stays open.
		            	if (!Helper.isFullVersion(OverviewSub.this) && speakint > 60000) {
		            		intent = new Intent(OverviewSub.this, Helper.getBillingClass(OverviewSub.this));
		            	}
		            	else {
		            		// The sync preference read above gets the new interval and is written
		            		// back; then this screen finishes and the home activity opens.
		            		syncPref.setSpeakint(speakint);
		            		pref.setSyncPreference(syncPref);
		            		finish();

		            		intent = new Intent(OverviewSub.this, HomeActivity.class);
		            	}
		            	startActivity(intent);
		            }
		          }).show();

	    	}
    	}
    }

    /* Erfassen des Aktivitaets-Endes des Aufgerufenen Programms: */
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // See which child activity is calling us back.
        switch(requestCode) {
            case CHANGE_RECORDINGDIR:
                // Only a RESULT_OK return with a non-empty path is applied; otherwise the folder
                // and media stay unchanged.
                if(resultCode == RESULT_OK) {
                    String result = intent.getStringExtra("pickeddir");
                    if (result != null && result.length() > 0) {
	                    FolderDbAdapter fdbAdapter = FolderDbAdapter.getInstance(this);
	        			Folder radioFolder = fdbAdapter.getLocalFolder(fdbAdapter.getRadioFolderId(this));
	        			// The path is stored on the radio folder first, and the local media
	        			// records for that folder are then updated with the new directory.
	        			radioFolder.setDirectory(result);
	        			fdbAdapter.updateFolder(radioFolder);

	        			MediaDbAdapter mediaAdapter = MediaDbAdapter.getInstance(this);
	        			mediaAdapter.updateLocalMedia(radioFolder, pref.getTexte());
                    }
                }
                break;
        }
    }

	/**
	 * fill the list of possible actions (several ways to find stations)
	 */
	private void fillList() {
		// Replaces the four settings entries with four other entries, each with its own button
		// icon and a label from the texts.
		Texte t = pref.getTexte();

   		ArrayList<MenuListEntry> menuList = new ArrayList<MenuListEntry>();
   		menuList.add(new MenuListEntry(R.drawable.button_filter, t.get(T.ADVANCED_SEARCH)));
   		menuList.add(new MenuListEntry(R.drawable.button_playlist, t.get(T.PLAYLISTS)));
   		menuList.add(new MenuListEntry(R.drawable.button_star, t.get(T.RECOMMENDED_STATIONS)));
   		menuList.add(new MenuListEntry(R.drawable.button_refresh, t.get(T.PLAYLISTS)));

   		MenuListAdapter adapter = new MenuListAdapter(this, menuList);

		setListAdapter(adapter);
	}
}
