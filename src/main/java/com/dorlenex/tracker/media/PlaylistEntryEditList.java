/*
 * Shows the entries of one playlist as a multiple-choice list. The user can delete the checked
 * entries, move them to another normal playlist, or clear the whole playlist, each through a
 * dialog. onCreate resolves the playlist once, either the quicklist or the id passed in the
 * intent, and fillList reads its media into mediaList and rebinds the list. Every action calls
 * fillList again afterwards. The button handlers use checked row positions directly as mediaList
 * indexes, so mediaList must always be the list that backs the current adapter. Tapping a row
 * hands every entry's URL to the player.
 */
package com.dorlenex.tracker.media;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;

import com.obvizo.library.i18n.T;
import com.dorlenex.tracker.R;
import com.dorlenex.tracker.helper.ActionHelper;
import com.dorlenex.tracker.helper.Helper;
import com.dorlenex.tracker.media.adapter.ListMediaAdapter;
import com.dorlenex.tracker.media.db.PlaylistDbAdapter;
import com.dorlenex.tracker.media.entities.Media;
import com.dorlenex.tracker.media.entities.Playlist;
import com.dorlenex.tracker.preferences.ObvizoPreferences;
import com.dorlenex.tracker.radio.player.adapter.MenuListAdapter;
import com.dorlenex.tracker.radio.player.adapter.MenuListEntry;

import java.util.ArrayList;
import java.util.List;

public class PlaylistEntryEditList extends ListActivity{

	ArrayList < String > fileList = new ArrayList< String >();
	private PlaylistDbAdapter dbAdapter;
	/**
	 * Media rows in adapter order. Each fillList call replaces this list, and checked ListView
	 * positions are used as indexes into it.
	 */
	private List< Media > mediaList = new ArrayList< Media >();
	/**
	 * Id of the shown playlist. It is 0 when neither the isquicklist flag nor a playlistid extra
	 * is given.
	 */
	private int playlistId;
	private Cursor playlistCursor;
	private Playlist playlist;
	private ObvizoPreferences pref;
	
	/**
	 * Request code passed to startActivityForResult when the player is opened.
	 */
	private static final int START_ACTIVITY = 0;
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
    	// Instantiate preference object
        pref = ObvizoPreferences.getInstance(this);

        // Load view
        setContentView(R.layout.media_playlistentry_edit_list);

		// Instantiate intent
		Intent i = getIntent();

		// Instantiate dbadapter
		dbAdapter = PlaylistDbAdapter.getInstance(this);

        // Read intent
		boolean isQuicklist = i.getBooleanExtra("isquicklist", false);
		
		// When isquicklist is set, any playlistid extra is ignored and the id is looked up by the
		// quicklist type instead.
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

        ImageButton buttonMoveTo = (ImageButton) findViewById(R.id.button_toplaylist);
        ImageButton buttonDelete      = (ImageButton) findViewById(R.id.button_delete);
        ImageButton buttonDeleteAll      = (ImageButton) findViewById(R.id.button_delete_all);
        
        // Delete selected button action
        buttonDelete.setOnClickListener(new View.OnClickListener() {
        	// The dialog theme is set before the builder creates the dialog. It is reset right
        	// after show(), which returns at once, so the reset runs before the user answers.
        	public void onClick(View view) {

        		// Set actual theme
    			Helper.setDialogTheme(PlaylistEntryEditList.this);

    			// Show confirmation dialog
				new AlertDialog.Builder(PlaylistEntryEditList.this)
				.setIcon(R.drawable.alert_dialog_icon)
				.setTitle(pref.getText(T.QUESTION_PLAYLIST_REMOVED_ENTRIES_SELECTED))
				.setPositiveButton(pref.getText(T.OK), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
	        			
			        	// Instanciate db
			        	PlaylistDbAdapter plAdapter = PlaylistDbAdapter.getInstance(PlaylistEntryEditList.this);
	    				
			            // Get checked positions
	    		        ListView listView = getListView();
			            // getCheckedItemPositions holds one entry for each position the user
			            // toggled, with false for positions unchecked again, hence the valueAt
			            // test. Each key is a row index in the current adapter, which is the same
			            // index in mediaList.
			            SparseBooleanArray sa = listView.getCheckedItemPositions();

			            // Iterate positions and delete item(s)
			   			for (int j = 0; j < sa.size(); j++) {
			   				// skip positions that were unchecked again
			   				if (!sa.valueAt(j)) {
			   					continue;
			   				}
			   				// Entries are deleted one at a time by playlist type and media id. The
			   				// list is rebuilt only once, after the loop, so mediaList indexes stay
			   				// valid while the loop runs.
			   				Media media = mediaList.get(sa.keyAt(j));
			   				// delete entry
			   				plAdapter.deletePlaylistEntry(playlist.getType(), media.getId());
			   			}

	   				    // Fill the list view
	   				    fillList();

						Helper.showMessage(PlaylistEntryEditList.this, pref.getText(T.MESSAGE_PLAYLIST_REMOVED_ENTRIES_SELECTED));
			            }
				  }).setNegativeButton(pref.getText(T.CANCEL), new DialogInterface.OnClickListener() {
					  // Cancel only dismisses the dialog.
					  public void onClick(DialogInterface dialog, int whichButton) {
					  }
				  }).show();

    			// Reset theme
    	        pref.resetTheme();            	        	        	
        	}
        });
        
        // Move selected to playlist action
        buttonMoveTo.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View view) {
        		
            	// Instanciate db
            	PlaylistDbAdapter plAdapter = PlaylistDbAdapter.getInstance(PlaylistEntryEditList.this);

		        // Get array of playlists
		        Cursor toPlaylistCursor = plAdapter.getNormalPlaylists();
		        // One name per row of the normal-playlist query. The row picked in the dialog is
		        // later mapped back to a row of a fresh copy of the same query, which relies on
		        // both keeping the same order.
		        String[] toPlaylistArray = plAdapter.getPlaylistNameArray(toPlaylistCursor, 1, pref.getTexte());
		        toPlaylistCursor.close();

		        ArrayList < MenuListEntry > menuList = new ArrayList< MenuListEntry >();
		         
		        // Add one menu entry per playlist
		        for (int j = 0; j < toPlaylistArray.length; j++ ) {
		        	menuList.add(new MenuListEntry(R.drawable.blank_line,toPlaylistArray[j]));
		         }

		       MenuListAdapter adapter = new MenuListAdapter(PlaylistEntryEditList.this,menuList,true);
		         
				    // Show menu list with icons
				    new AlertDialog.Builder(PlaylistEntryEditList.this)
				    .setTitle(pref.getText(T.MOVETO))
				    .setAdapter(adapter, new DialogInterface.OnClickListener() {
				    	public void onClick(DialogInterface dialog, int which) {
				    		
				    		// cursor at selected position
				    		// Instanciate db
		                	PlaylistDbAdapter plAdapter = PlaylistDbAdapter.getInstance(PlaylistEntryEditList.this);
		                	// get normal playlist cursor
		                	Cursor updateCursor = plAdapter.getNormalPlaylists();
		                	// A new cursor starts before its first row, so move(which + 1) lands
		                	// on row which. For example, picking the first playlist (which 0)
		                	// moves one step to row 0, and column 0 of that row is read as the
		                	// target id.
		                	updateCursor.move(which+1);
		                	// Read target playlist id
		        			int newPlaylistId = updateCursor.getInt(0);
		                	// close updateCursor
		                	updateCursor.close();

			            // Get checked positions
			            ListView listView = getListView();
			            SparseBooleanArray sa = listView.getCheckedItemPositions();

			            // Iterate positions and move item(s)
			   			for (int j = 0; j < sa.size(); j++) {
			   				// skip positions that were unchecked again
			   				if (!sa.valueAt(j)) {
			   					continue;
			   				}
			   				// Each checked entry is moved from this playlist's type to the chosen
			   				// playlist by media id. The list is refreshed only after all moves, so
			   				// checked positions still match mediaList while the loop runs.
			   				Media media = mediaList.get(sa.keyAt(j));
			   				// update entry
			   				plAdapter.movePlaylistEntry(playlist.getType(), newPlaylistId, media.getId());
			   			}

			   			updateCursor.close();

						Helper.showMessage(PlaylistEntryEditList.this, pref.getText(T.MESSAGE_TO_PLAYLIST_MOVED_ENTRIES));

			   			// Refresh list
				        fillList();
				    }
				 }).show();
        	}
        });

        // Delete all action
        buttonDeleteAll.setOnClickListener(new View.OnClickListener() {
    // The selected-delete path deletes by playlist type and media id. This one instead removes
    // every entry by the playlist id resolved in onCreate, after the same themed confirmation.
    public void onClick(View view) {

		// Set actual theme
		Helper.setDialogTheme(PlaylistEntryEditList.this);

		// Show confirmation dialog
				new AlertDialog.Builder(PlaylistEntryEditList.this)
				.setIcon(R.drawable.alert_dialog_icon)
				.setTitle(pref.getText(T.QUESTION_PLAYLIST_REMOVED_ENTRIES_ALL))
				.setPositiveButton(pref.getText(T.OK), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
			        	// Instanciate db
			        	PlaylistDbAdapter plAdapter = PlaylistDbAdapter.getInstance(PlaylistEntryEditList.this);
			            // Delete all entries
				    	plAdapter.deletePlaylistEntries(playlistId);
			            // Fill the list view
			           fillList();

			           	Helper.showMessage(PlaylistEntryEditList.this, pref.getText(T.MESSAGE_PLAYLIST_REMOVED_ENTRIES_ALL));
			    }
				  }).setNegativeButton(pref.getText(T.CANCEL), new DialogInterface.OnClickListener() {
					  public void onClick(DialogInterface dialog, int whichButton) {
					  }
				   	})
				  
			     .show();
		// Reset theme
	        pref.resetTheme();
        }
        });
        
    }

    /**
     * Starts the player with every entry of the list, not only the checked ones. The start is
     * given as position + 1, so row 0 gives 1. PlaylistEntryList passes its raw position, which
     * gives the same value for the same media because its row 0 is an extra edit entry.
     */
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id){
    	// Instantiate intent
        Intent i = new Intent(PlaylistEntryEditList.this, ObvizoPlayer.class);
        
        // Populate with URLs
    	ArrayList<String> selectedUrlList = new ArrayList<String>();

    	for (Media media : mediaList) {
    		selectedUrlList.add(media.getUrl());
    	}
    	
    	// Instanciate db
    	PlaylistDbAdapter playlistAdapter = PlaylistDbAdapter.getInstance(this);
    	// Insert new playlist into database
    	playlistAdapter.insertCurrentPlaylist(PlaylistDbAdapter.CurrentPlaylistType.MEDIA, selectedUrlList, position + 1);
    	
    	// Put extra
    	i.putExtra("playernewstart", true);     
    	startActivityForResult(i, START_ACTIVITY);
    }

    /**
     * Reloads mediaList by playlist type and rebinds the list. A_LAST and B_RECENT read play
     * history, while C_QUICKLIST and D_NORMAL read the stored entries of this playlist id. Any
     * other type leaves the previous mediaList in place.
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

		// Set up the adapter with content
		ListMediaAdapter listAdapter = new ListMediaAdapter(this,mediaList,true, null);

        // Close dbAdapter
        dbAdapter.close();

		setListAdapter(listAdapter);
		
        // Set listview adapter
	    ListView lv = getListView();
	    // With item focus off, taps on a row reach the list's own click and check handling instead
	    // of a focusable child view.
	    lv.setItemsCanFocus(false);
	    // Multiple choice is what lets getCheckedItemPositions report several rows to the button
	    // handlers.
	    lv.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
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
