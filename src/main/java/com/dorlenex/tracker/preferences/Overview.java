/*
 * Shows the settings menu as a list and sends each tapped position to another screen or action.
 * onCreate builds the entries, and the number of entries depends on the market read from the sync
 * preference. onListItemClick switches on the same positions, so the two must keep the same order.
 * The quick-sync entry creates and saves a token, shows a blocking progress dialog and starts a
 * token sync that reports back through the handler field. The handler then either deletes a token
 * that came back without a key, or starts a run sync, opens the token overview and offers the key
 * for sharing. The token field links the click that creates the token with the handler that
 * reloads it.
 */
package com.dorlenex.tracker.preferences;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ListView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.obvizo.library.i18n.T;
import com.obvizo.library.i18n.Texte;
import com.dorlenex.tracker.Carfinder;
import com.dorlenex.tracker.R;
import com.dorlenex.tracker.Shopping;
import com.dorlenex.tracker.TextOnly;
import com.dorlenex.tracker.adapter.PopupMenuListAdapter;
import com.dorlenex.tracker.entities.MenuEntry;
import com.dorlenex.tracker.entities.SimpleTrackerStatistik;
import com.dorlenex.tracker.entities.SyncPreference;
import com.dorlenex.tracker.entities.SyncPreference.Market;
import com.dorlenex.tracker.helper.Helper;
import com.dorlenex.tracker.json.JSONAction;
import com.dorlenex.tracker.media.db.FolderDbAdapter;
import com.dorlenex.tracker.media.db.MediaDbAdapter;
import com.dorlenex.tracker.media.entities.Folder;
import com.dorlenex.tracker.publicrun.ui.PublicRunsActivity;
import com.dorlenex.tracker.radio.player.adapter.OverviewMenuAdapter;
import com.dorlenex.tracker.run.db.RunEntryDbAdapter;
import com.dorlenex.tracker.run.db.RunEntryDbSync;
import com.dorlenex.tracker.run.entities.Run;
import com.dorlenex.tracker.token.TokenOverview;
import com.dorlenex.tracker.token.db.TokenDbAdapter;
import com.dorlenex.tracker.token.db.TokenDbSync;
import com.dorlenex.tracker.token.entities.Token;
import com.dorlenex.tracker.ui.HomeActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * The preferences overview
 */
public class Overview extends SherlockListActivity {
	/**
	 * Serves both as the id of the home menu item and as the result code set when the
	 * network-error dialog is confirmed; Menu.FIRST is the base value for menu item ids.
	 */
	private static final int START_ACTIVITY = Menu.FIRST;
	/**
	 * Request code that onActivityResult matches for a directory picker result.
	 */
	private static final int CHANGE_RECORDINGDIR = 2;
	
	/**
	 * the preferences
	 */
	private ObvizoPreferences pref;

	/**
	 * current token
	 */
	private Token token;
	
	/**
	 * the progressDialog for the database synchronization
	 */
	private ProgressDialog pd;
	
	/**
	 * connection database- and database-synchronization
	 */
	@SuppressLint("HandlerLeak") private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Sent by the token sync started from list position 1; the progress dialog shown there
			// is closed here, and the null and showing checks skip a dialog that is missing or
			// already closed.
			if (msg.what == TokenDbSync.MESSAGE_TOKENSYNC) {
				if (pd != null && pd.isShowing()) {
					pd.dismiss();
				}
				TokenDbAdapter dbAdapter = TokenDbAdapter.getInstance(Overview.this);
				// Reloads the token by the id it got when it was persisted, so the key check below
				// sees what the database holds after the sync; this relies on the token field set
				// by the click on position 1.
				token = dbAdapter.getToken(token.getId()); 
				
				// A null or empty key means no key came back: the token row is deleted and the
				// user gets a network error dialog that cannot be cancelled, only confirmed.
				if (token.getKey() == null || token.getKey().length() == 0) {
					dbAdapter.deleteToken(token);
					
					// The dialog theme applies only while this dialog is built and is reset right
					// after show.
					Helper.setDialogTheme(Overview.this);
					new AlertDialog.Builder(Overview.this)
					.setMessage(pref.getText(T.MESSAGE_NETWORK_ERROR))
					.setCancelable(false)
					.setPositiveButton(pref.getText(T.OK), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// Hands START_ACTIVITY back as the result to a caller that started
							// this screen for a result, then closes the screen.
							setResult(START_ACTIVITY);
							finish();
						}
					})
					.show();
					pref.resetTheme();
				} else {
					// With a key present, the run entries are synced, and this handler is passed
					// in so that a NEW_ENTRIES message can start a follow-up sync.
					RunEntryDbSync runEntryDbSync = new RunEntryDbSync(getApplicationContext(), true, this, false);
					runEntryDbSync.performDbSync();
					
					// Open, when completed
					Intent onCompletion = new Intent(getApplication(), TokenOverview.class);
					// Opens the token overview and finishes this screen; the share chooser below
					// is still started from the finishing activity.
					startActivity(onCompletion);
					finish();
					
					Texte t = pref.getTexte();
					
					// Builds a plain-text share whose subject joins the app name, the sync request
					// label and the token name, and whose body is a prompt plus a web address that
					// ends in the token key.
					Intent share = new Intent(Intent.ACTION_SEND);
					share.setType("text/plain");
					share.putExtra(Intent.EXTRA_SUBJECT, 
							t.get(T.SIMPLE_TRACKER) + " - " + t.get(T.SYNC_REQUEST) +
							": " + token.getName());
					share.putExtra(Intent.EXTRA_TEXT, 
							t.get(T.TEXT_OPEN_WITH_TRACKER) + "\n" +
							"http://www.vendor.example/simpletracker/" + 
							token.getKey());
					startActivity(Intent.createChooser(share, t.get(T.SHARE)));
				}
			}
			else if (msg.what == RunEntryDbSync.NEW_ENTRIES) {
				// Each time a run sync reports new entries, another run sync starts with its last
				// argument set to true, using the same handler.
				RunEntryDbSync runEntryDbSync = new RunEntryDbSync(getApplicationContext(), true, this, true);
				runEntryDbSync.performDbSync();
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Sets the action bar title and adds one home icon that is always shown, with START_ACTIVITY
	 * as its item id.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		setTheme(R.style.Theme_Sherlock);
		final ActionBar actionBar = getSupportActionBar();
		actionBar.setTitle("Settings");
		
	    menu.add(0, START_ACTIVITY, 0, "").setIcon(R.drawable.home_white).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	    return true;
	}
	
	/**
	 * Only the home item is handled: it opens the home activity without finishing this one; any
	 * other item returns false and stays unhandled here.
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
        
        // The defaults give the full menu without the extra last entry, and they stay in effect if
        // reading the sync preference throws, because the catch block is empty.
        boolean complete = true;
        boolean home = false;
        
        try {
	        syncPref = pref.getSyncPreference();
	        Market market = syncPref.getMarket();
	        // One market value drops the four trailing entries; another adds an eleventh entry,
	        // but only if the trailing four are kept.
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
        
   		// Entry order sets the positions used in onListItemClick: 0 tracks, 1 quick sync, 2
   		// synchronize, 3 preferences, 4 upgrade, 5 feedback, 6 to 9 only when complete, and 10
   		// only when complete and home. Example: complete and home give 6 + 4 + 1 = 11 entries.
   		ArrayList<MenuEntry> menuList = new ArrayList<MenuEntry>();
   		menuList.add(new MenuEntry(imageid, 
   				t.get(T.TRACKS_AROUND), 
   				t.get(T.MESSAGE_TRACKS)));
   		menuList.add(new MenuEntry(imageid, 
   				"Quick-Sync", 
   				t.get(T.QUICK_SYNC)));
   		menuList.add(new MenuEntry(imageid, 
   				t.get(T.SYNCHRONIZE), 
   				t.get(T.MESSAGE_SYNCHRONIZE_OVER_DEVICES)));
   		menuList.add(new MenuEntry(imageid, 
   				t.get(T.PREFERENCES), 
   				t.get(T.LANGUAGE)+ ", Theme, "+t.get(T.SPEAK_INTERVALL)));
   		menuList.add(new MenuEntry(imageid, 
   				t.get(T.UPGRADE_FULLVERSION)));
   		menuList.add(new MenuEntry(imageid, 
   				t.get(T.FEEDBACK)));

   		if (complete) {
	   		menuList.add(new MenuEntry(imageid, 
	   				"Simple Radio", 
	   				t.get(T.MESSAGE_SIMPLERADIO)));
			menuList.add(new MenuEntry(imageid, 
					"Carfinder"));
			menuList.add(new MenuEntry(imageid, 
					t.get(T.SHOP_NAVIGATOR), 
					t.get(T.MESSAGE_SHOP_NAVIGATOR)));
			menuList.add(new MenuEntry(imageid,
					t.get(T.MORE_APPS)));
			if (home) {
				menuList.add(new MenuEntry(imageid,
						"LinkChecker"));
			}
   		}
        
   		OverviewMenuAdapter adapter = new OverviewMenuAdapter(this, menuList);
        
        setListAdapter(adapter);
        
        ListView lv = getListView();
        lv.setTextFilterEnabled(true);
    }
    
    @Override
    protected void onListItemClick(ListView l, View v, int position, final long id) {
    	Texte t = pref.getTexte();
    	
    	// Each case index must match the entry order built in onCreate; positions that were not
    	// built never arrive here.
    	switch (position) {
	    	case 0:
	        {
	        	Intent startPublicRunsActivity = new Intent(this, PublicRunsActivity.class);
	    		startActivity(startPublicRunsActivity);
	    		
	    		break;
	        }
	    	case 1:
	    	{
	    		// The new token is stored in the field so the handler can reload it after the
	    		// sync; its name is a label plus the current time in dd.MM.yyyy HH:mm.
	    		token = new Token();
	    		SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy HH:mm");
	    		token.setName("Simple Run: " + df.format(Calendar.getInstance().getTime()));
	    		
	    		// get the last run as the start date
	    		Calendar fromDate = Calendar.getInstance();
				
	    		RunEntryDbAdapter db = RunEntryDbAdapter.getInstance(this);
				// The start date is now by default. It moves back to the creation date of the
				// first run in the list if that run is newer than 12 hours ago. Example: at 20:00
				// a run from 10:00 is after 08:00, so the start is 10:00; a run from 07:00 is not,
				// so the start stays 20:00.
				List<Run> runlist = db.getRunList();
				if (runlist.size() > 0) {
					Date lastRunDate = (runlist.get(0)).getCreateDate();
					Calendar compareDate = Calendar.getInstance();
					compareDate.add(Calendar.HOUR_OF_DAY, -12);
					if (lastRunDate.after(compareDate.getTime())) {
						// compare with 12h earlyer
						fromDate.setTime(lastRunDate);
					}
				}
				// The run adapter is closed once the date has been read from it.
				db.close();
				
				token.setStartDate(fromDate.getTime());

				// The token is valid for six hours from now; created at 20:00, it expires at 02:00
				// the next day.
				Calendar validUntil = Calendar.getInstance();
				validUntil.add(Calendar.HOUR, 6);
				token.setMaxDate(validUntil.getTime());

				// persist the token
				TokenDbAdapter dbAdapter = TokenDbAdapter.getInstance(this);
				// Persisting before the sync gives the token the id that the handler later uses to
				// reload it.
				dbAdapter.persistToken(token);
	    		
				Helper.setDialogTheme(this);
				// Indeterminate and not cancelable, so the screen stays blocked until the handler
				// dismisses the dialog on MESSAGE_TOKENSYNC.
				pd = ProgressDialog.show(this,
				   pref.getText(T.MESSAGE_PLEASE_WAIT),
				   pref.getText(T.MESSAGE_SYNC_SERVER), true, false);
				pref.resetTheme();
				
				// The sync posts its result to the handler field, which carries on the flow from
				// there.
				TokenDbSync tokenDbSync = new TokenDbSync(this, true, handler);
				tokenDbSync.performDbSync(JSONAction.TOKEN_DBSYNC);

				break;
	    	}
	    	case 2:
	    	{
	    		Intent intent = new Intent(this, TokenOverview.class);
	    		startActivity(intent);
	    		break;
	    	}
	    	case 3:
	    	{
	    		Intent intent = new Intent(this, OverviewSub.class);
	    		startActivity(intent);
	    		break;
	    	}
	    	case 4:
	    	{
	    		Intent intent;
	    		// With the full version, a text screen shows a headline and body; otherwise the
	    		// billing screen class returned by Helper opens.
	    		if (Helper.isFullVersion(this)) {
	    			intent = new Intent(this, TextOnly.class);
					intent.putExtra("headline", "Full Version");
					intent.putExtra("body", pref.getText(T.TEXT_FULL_VERSION));                		
	    		}
    			else {
    				intent = new Intent(this, Helper.getBillingClass(this));
    			}
	    		startActivity(intent);
	    		break;
	    	}
	    	case 5:
	    	{
	    		Intent intent = new Intent(this, Feedback.class);
	    		startActivity(intent);	    		
	    		break;
	    	}
    		case 6:
	    	{
	    		Intent intent;
	    		// Positions 6 to 8 share one pattern: if the matching companion app is installed,
	    		// a usage counter goes up and that app's launch intent is used; otherwise a
	    		// built-in activity opens.
	    		if (Helper.isSimpleRadioInstalled(this)) {
	    			Helper.incrStatistik(this, SimpleTrackerStatistik.SIMPLERADIO);
	    			intent = Helper.getSimpleRadioIntent(this);
	    		} else {
	    			intent = new Intent(this, SimpleRadio.class);
	    		}
	    		startActivity(intent);
	    		break;
	    	}
	    	case 7:
	    	{
	    		Intent intent;
	    		if (Helper.isCarfinderInstalled(this)) {
	    			Helper.incrStatistik(this, SimpleTrackerStatistik.FINDER);
	    			intent = Helper.getCarfinderIntent(this);
	    		} else {
	    			intent = new Intent(this, Carfinder.class);
	    		}
	    		startActivity(intent);
	    		break;
	    	}
	    	case 8:
	    	{
	    		Intent intent;
	    		if (Helper.isShoppingInstalled(this)) {
	    			Helper.incrStatistik(this, SimpleTrackerStatistik.SHOP);
	    			intent = Helper.getShoppingIntent(this);
	    		} else {
	    			intent = new Intent(this, Shopping.class);
	    		}
	    		startActivity(intent);
	    		break;
	    	}
	    	case 9:
	    	{
	    		// Opens a store search for the publisher through the market URI scheme, which
	    		// needs an installed app that handles that scheme.
	    		Intent intent = new Intent(Intent.ACTION_VIEW);
	            intent.setData(Uri.parse("market://search?q=pub:Vendor"));
	            startActivity(intent);
	    		break;
	    	}
	    	case 10:
	    	{
	    		Intent intent = new Intent(this, LinkCheck.class);
	    		startActivity(intent);
	    		break;
	    	}
    	}
    }
    
    /* Erfassen des Aktivitaets-Endes des Aufgerufenen Programms: */
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // See which child activity is calling us back.
        switch(requestCode) {
            // Acts only on RESULT_OK with a non-empty pickeddir extra, so the intent is read only
            // when the pick succeeded; a cancelled pick changes nothing.
            case CHANGE_RECORDINGDIR:
                if(resultCode == RESULT_OK) {
                    String result = intent.getStringExtra("pickeddir");
                    if (result != null && result.length() > 0) {
	                    FolderDbAdapter fdbAdapter = FolderDbAdapter.getInstance(this);
	        			Folder radioFolder = fdbAdapter.getLocalFolder(fdbAdapter.getRadioFolderId(this));
	        			// The picked path is saved on the radio folder first, and the local media
	        			// records for that folder are then updated with it.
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
		// Replaces the current list adapter with four popup-menu entries, each with its own button
		// icon and a label from the texts.
		Texte t = pref.getTexte();

   		ArrayList<MenuEntry> menuList = new ArrayList<MenuEntry>();
   		menuList.add(new MenuEntry(R.drawable.button_filter, t.get(T.ADVANCED_SEARCH)));
   		menuList.add(new MenuEntry(R.drawable.button_playlist, t.get(T.PLAYLISTS)));
   		menuList.add(new MenuEntry(R.drawable.button_star, t.get(T.RECOMMENDED_STATIONS)));
   		menuList.add(new MenuEntry(R.drawable.button_refresh, t.get(T.PLAYLISTS)));
        		
   		PopupMenuListAdapter adapter = new PopupMenuListAdapter(this, menuList);
		
		setListAdapter(adapter);
	}
}
