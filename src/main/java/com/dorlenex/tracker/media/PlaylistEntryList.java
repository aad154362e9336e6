/*
 * Shows a playlist's entries with an extra first row that opens PlaylistEntryEditList for bulk
 * editing. Tapping an entry plays it, and a long press offers to move it to another normal
 * playlist or delete it. onCreate picks the playlist the same way as the edit screen, sets up the
 * footer gallery and list behaviour, and calls fillList. fillList reloads mediaList and inserts
 * the edit row at index 0, which keeps list positions and mediaList indexes in step. Rows with
 * type below 1000 are media, and type 1000 marks the edit row.
 */
package com.dorlenex.tracker.media;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.ListView;

import com.obvizo.library.i18n.T;
import com.dorlenex.tracker.R;
import com.dorlenex.tracker.helper.ActionHelper;
import com.dorlenex.tracker.helper.Helper;
import com.dorlenex.tracker.helper.MenuHelper;
import com.dorlenex.tracker.media.adapter.ListMediaAdapter;
import com.dorlenex.tracker.media.db.PlaylistDbAdapter;
import com.dorlenex.tracker.media.entities.Media;
import com.dorlenex.tracker.media.entities.Playlist;
import com.dorlenex.tracker.preferences.ObvizoPreferences;
import com.dorlenex.tracker.radio.player.adapter.MenuListAdapter;
import com.dorlenex.tracker.radio.player.adapter.MenuListEntry;

import java.util.ArrayList;
import java.util.List;

public class PlaylistEntryList extends ListActivity{

	ArrayList < String > fileList = new ArrayList< String >();
	private PlaylistDbAdapter dbAdapter;
	/**
	 * Backs the adapter. Index 0 is always the edit row added by fillList, and the real entries
	 * follow it.
	 */
	private List< Media > mediaList = new ArrayList< Media >();
	/**
	 * Also forwarded to the edit screen, so a quicklist opened here is edited by its resolved id.
	 */
	private int playlistId;
	private Playlist playlist;
	private ObvizoPreferences pref;
	
	private static final int START_ACTIVITY = 0;
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
    	// Instantiate preference object
        pref = ObvizoPreferences.getInstance(this);

        // Load view
        setContentView(R.layout.list_gallery);

		// init footer
	    Gallery gallery = (Gallery) findViewById(R.id.gallery_footer);
	    MenuHelper helper = new MenuHelper(this, MenuHelper.EntryType.LASTMEDIA);			
	    helper.initGallery(gallery, MenuHelper.MenuEntries.PLAYLIST);
	        
		// Instantiate intent
		Intent i = getIntent();

		// Instantiate dbadapter
		dbAdapter = PlaylistDbAdapter.getInstance(this);

        // Read intent
		boolean isQuicklist = i.getBooleanExtra("isquicklist", false);
		
		// When isquicklist is set, the playlistid extra is ignored. When neither is given, the id
		// is 0.
		if (isQuicklist) {
			// Get quicklist id
			playlistId = dbAdapter.getPlaylistIdByType(Playlist.Type.C_QUICKLIST);
		}
		else {
			// Read playlistid
			playlistId = i.getIntExtra("playlistid", 0);
		}

		// Instantiate playlist
		playlist = dbAdapter.getPlaylist(playlistId);

	    // Fill the list view
	    fillList();

        // Set listview adapter
	    ListView lv = getListView();
	    lv.setItemsCanFocus(false);
	    // Choice mode and the text filter are set once here, while fillList only swaps the
	    // adapter.
	    lv.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		// Set text filter
		getListView().setTextFilterEnabled(true);
		// Set long click listener
		lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			// Forwards long presses to onLongListItemClick with the pressed row's position.
			public boolean onItemLongClick(AdapterView<?> av, View v, int pos, long id) {
				onLongListItemClick(v,pos,id);
				// Returning true consumes the long press so no normal click follows.
				return true;
			}
		});
       
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id){
		// Get media
		Media media = mediaList.get(position);

		// Instantiate intent
        Intent i;
        
        // The edit row (type 1000) opens the edit screen, and any other row starts the player.
        if (media.getType() != 1000) {
        i = new Intent(PlaylistEntryList.this, ObvizoPlayer.class);
        
        // Populate with URLs
    	ArrayList<String> selectedUrlList = new ArrayList<String>();

    	for (Media m : mediaList) {
    		// Only media rows below type 1000 go to the player, so the edit row is left out. The
    		// position is passed unchanged, so the first real entry, at row 1, gives 1, the same
    		// value PlaylistEntryEditList gives for its row 0.
    		if (m.getType() < 1000) {
    			selectedUrlList.add(m.getUrl());
    		}
    	}
    	
    	// Instanciate db
    	PlaylistDbAdapter playlistAdapter = PlaylistDbAdapter.getInstance(this);
    	// Insert new playlist into database
    	playlistAdapter.insertCurrentPlaylist(PlaylistDbAdapter.CurrentPlaylistType.MEDIA, selectedUrlList, position);
    	
    	// Put extra
    	i.putExtra("playernewstart", true);
        }
        else {
        	// Entry for edition
            i = new Intent(PlaylistEntryList.this, PlaylistEntryEditList.class);
            // The resolved playlistId is passed rather than the quicklist flag, so the edit screen
            // loads this same playlist.
            i.putExtra("playlistid", playlistId);        	
        }

        // Start activity
		startActivityForResult(i, START_ACTIVITY);
    }
    
    /**
     * Offers Move to and Delete for media rows, and a long press on the edit row does nothing.
     * media and position are final so the nested dialog handlers can act on the pressed entry.
     */
    protected void onLongListItemClick (View v, final int position, long id) {

    	// create action list
		final ArrayList<String> actionList = new ArrayList<String>();   
		final Media media = mediaList.get(position);
		
		if (media.getType() < 1000) {
			actionList.add(pref.getText(T.MOVETO));
			actionList.add(pref.getText(T.DELETE));
			
			ArrayList < MenuListEntry > menuList = new ArrayList< MenuListEntry >();

			// Add the available actions
			menuList.add(new MenuListEntry(R.drawable.blank_line,pref.getText(T.MOVETO)));
			// The order of these rows sets the which values in the switch below: 0 is Move to, 1
			// is Delete.
			menuList.add(new MenuListEntry(R.drawable.blank_line,pref.getText(T.DELETE)));

			MenuListAdapter adapter = new MenuListAdapter(this,menuList,true);
			
			// Show menu list
			new AlertDialog.Builder(this)
				.setTitle(pref.getText(T.ACTION))
				.setAdapter(adapter, new DialogInterface.OnClickListener() {
					
				     
					 public void onClick(DialogInterface dialog, int which) {
								 switch(which) {
						 		case 0: // Move to
					                	// Instanciate db
					                	PlaylistDbAdapter plAdapter = PlaylistDbAdapter.getInstance(PlaylistEntryList.this);
	
									    // Get array of playlists
									    Cursor toPlaylistCursor = plAdapter.getNormalPlaylists();

									    // Names follow the row order of the normal-playlist query,
									    // so the index chosen in the next dialog is mapped back to
									    // a row of a fresh copy of that query.
									    String[] toPlaylistArray = plAdapter.getPlaylistNameArray(toPlaylistCursor, 1, pref.getTexte());
									    toPlaylistCursor.close();

									    ArrayList < MenuListEntry > menuList = new ArrayList< MenuListEntry >();
								         
								        // Add one menu entry per playlist
								        for (int j = 0; j < toPlaylistArray.length; j++ ) {
								        	menuList.add(new MenuListEntry(R.drawable.blank_line,toPlaylistArray[j]));
								         }
								         MenuListAdapter adapter = new MenuListAdapter(PlaylistEntryList.this,menuList,true);
								         
									        // Show menu list with icons
									        new AlertDialog.Builder(PlaylistEntryList.this)
									        .setTitle(pref.getText(T.MOVETO))
									        .setAdapter(adapter, new DialogInterface.OnClickListener() {
										        public void onClick(DialogInterface dialog, int which) {
										        	
										    		// cursor at selected position
										    		// Instanciate db
								                	PlaylistDbAdapter plAdapter = PlaylistDbAdapter.getInstance(PlaylistEntryList.this);
								                	// get normal playlist cursor
								                	Cursor updateCursor = plAdapter.getNormalPlaylists();
								                	// A fresh cursor sits before its first row, so
								                	// move(which + 1) reaches row which. Picking the
								                	// third playlist (which 2) moves three steps to row
								                	// 2, and column 0 of that row is taken as the target
								                	// id.
								                	updateCursor.move(which+1);
								                	// Read target playlist id
							        				int newPlaylistId = updateCursor.getInt(0);
								                	// close updateCursor
								                	updateCursor.close();
										        	
										        	// move entry
										        	plAdapter.movePlaylistEntry(playlist.getType(), newPlaylistId, media.getId());
	
										   			updateCursor.close();
	
													// Only the single pressed entry was moved, by this
													// playlist's type and its media id, and the list is
													// rebuilt after the message.
													Helper.showMessage(PlaylistEntryList.this, pref.getText(T.MESSAGE_TO_PLAYLIST_ADDED));
	
										   			// Refresh list
											        fillList();
										        	
										        }        
										    	}).show();
									        // Refresh list
									        fillList();
							        		 // The playlist dialog's show() returns at once, so
							        		 // the fillList call just before this break runs
							        		 // before a playlist is picked. The dialog handler
							        		 // rebuilds the list again after the move.
							        		 break;
								// Asks for confirmation under the dialog theme, which is reset as
								// soon as show() returns, before the user answers.
								case 1: // Delete entry
							    		// Set actual theme
							    		Helper.setDialogTheme(PlaylistEntryList.this);
	
						    			// Show confirmation dialog
										new AlertDialog.Builder(PlaylistEntryList.this)
									    .setIcon(R.drawable.alert_dialog_icon)
									    .setTitle(pref.getText(T.QUESTION_ENTRY_REMOVED))
									    .setPositiveButton(pref.getText(T.OK), new DialogInterface.OnClickListener() {
		
									        // Deletes the pressed entry by playlist type and media
									        // id, then rebuilds mediaList so its indexes match the
									        // list rows again.
									        public void onClick(DialogInterface dialog, int whichButton) {
	
									        	// Instanciate db
									        	PlaylistDbAdapter plAdapter = PlaylistDbAdapter.getInstance(PlaylistEntryList.this);
									        	// delete entry
									        	plAdapter.deletePlaylistEntry(playlist.getType(), media.getId());
	
											Helper.showMessage(PlaylistEntryList.this, pref.getText(T.MESSAGE_ENTRY_REMOVED));
	
									        // Refresh list
									        fillList();
										}})
									    .setNegativeButton(pref.getText(T.CANCEL), new DialogInterface.OnClickListener() {
									        public void onClick(DialogInterface dialog, int whichButton) {
									        }
									    })
									    .show();
	
									// Reset theme
									pref.resetTheme();
								break;
								 } // End switch
					 }// end onClick
	
				}).show();
		} // End if

    }
    
    /**
     * Reloads mediaList by playlist type the same way as in PlaylistEntryEditList, then inserts
     * the edit row at index 0, which shifts every real entry down by one row.
     */
    private void fillList() {
		//Instanciate adapter
		dbAdapter = PlaylistDbAdapter.getInstance(this);
    	
		// Get playlist content
		switch (playlist.getType()) {
    			case A_LAST:
    				mediaList = dbAdapter.getLastPlayed();
    				break;
    			case B_RECENT:
    				mediaList = dbAdapter.getRecentPlayed();
    				break;
    			case C_QUICKLIST:
    				mediaList = dbAdapter.getPlaylistEntries(playlist.getId());
    				break;
    			case D_NORMAL:
    				mediaList = dbAdapter.getPlaylistEntries(playlist.getId());    				
    				break;
		}
		
		// Create media for group editing
		Media media = new Media();
		// Id 999999 and type 1000 mark this row as the edit entry. onListItemClick tests the type,
		// and long presses ignore the row because its type is not below 1000.
		media.setId(999999);
		media.setType(1000);
		media.setName("Edit all entries");
		
		// Add group media
		mediaList.add(0, media);
		
		// Set up the adapter with content
		ListMediaAdapter listAdapter = new ListMediaAdapter(this,mediaList,false, null);

		setListAdapter(listAdapter);
		
    }
    
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {

    	// Returning true lets the options menu built by ActionHelper be shown. Every selection is
    	// handed to ActionHelper and reported as handled.
    	ActionHelper.createOptionMenu(this, menu);

		return true;
    }
    
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

     	ActionHelper.startMenuActivity(this, item.getItemId());
     	
		return true;
	}

}
