/*
 * Shows the entries of one FM playlist, picked by the "playlistid" intent extra, as a list with a
 * footer gallery menu. Each fillList call reloads the playlist row and then the entries for its
 * type (last played, recently played or a normal playlist), so the playlist field must be loaded
 * before any handler reads its type. A tap hands the tapped URL to the current radio playlist. A
 * long press first removes an entry whose station no longer exists; otherwise it opens a per-type
 * action dialog to move, delete, show details, or open the station's home or program page. Coming
 * back from the details screen reloads the list.
 */
package com.dorlenex.tracker.fm;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.ListView;

import com.obvizo.library.i18n.T;
import com.obvizo.library.i18n.Texte;
import com.dorlenex.tracker.R;
import com.dorlenex.tracker.fm.adapter.FMPlaylistEntryListAdapter;
import com.dorlenex.tracker.fm.db.BaseDbAdapter;
import com.dorlenex.tracker.fm.db.FmDbAdapter;
import com.dorlenex.tracker.fm.db.FmPlaylistDbAdapter;
import com.dorlenex.tracker.fm.entities.FMPlaylistEntry;
import com.dorlenex.tracker.fm.entities.FMStation;
import com.dorlenex.tracker.helper.ActionHelper;
import com.dorlenex.tracker.helper.MenuHelper;
import com.dorlenex.tracker.media.db.PlaylistDbAdapter;
import com.dorlenex.tracker.media.entities.Playlist;
import com.dorlenex.tracker.preferences.ObvizoPreferences;
import com.dorlenex.tracker.radio.player.adapter.MenuListAdapter;
import com.dorlenex.tracker.radio.player.adapter.MenuListEntry;

import java.util.ArrayList;
import java.util.List;

public class FavoritEntryList extends ListActivity {
	/**
	 * Request code for the details screen; onActivityResult reloads the list only for this code.
	 */
	private static final int START_ACTIVITY = 0;
	private int playlistId;  // to know which playlist was selected
	private ObvizoPreferences pref;
	private Texte t;
	private FmPlaylistDbAdapter dbAdapter;
	/**
	 * Set only by fillList, so it is null until onCreate has called fillList; getPlaylistEntries
	 * and both dialogs read its type.
	 */
	private Playlist playlist;
	ArrayList<String> fileList = new ArrayList<String>();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		pref = ObvizoPreferences.getInstance(this);        
		setContentView(R.layout.list_gallery);
		t = pref.getTexte();

		Intent i = getIntent();
		// A missing extra yields 0, which is then looked up as a playlist id.
		playlistId = i.getIntExtra("playlistid", 0);

		Gallery g = (Gallery) findViewById(R.id.gallery_footer);
		MenuHelper menu = new MenuHelper(this, MenuHelper.EntryType.LASTRADIO);
		menu.initGallery(g, MenuHelper.MenuEntries.PLAYLIST);
		
		// Must run before the listeners are attached, because every handler switches on the
		// playlist type that fillList loads.
		fillList();

		ListView lv = getListView();
		lv.setItemsCanFocus(false);
		// Several rows can be checked at once, but the handlers here act on only the single row
		// that was tapped or pressed.
		lv.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		
		lv = getListView();
		lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
				onLongListItemClick(v, position, id);
				// Returning true consumes the long press, so the ordinary item click is not
				// delivered as well.
				return true;
			}
		});


	}
	
	protected void onLongListItemClick(View v, int position, long id) {
		// Entries are read again from the database rather than from the adapter, so position is
		// taken to index the same order as the rows on screen.
		List<FMPlaylistEntry> entryList = getPlaylistEntries();
		
	    final FMPlaylistEntry listEntry = entryList.get(position);
	    FmDbAdapter fmdb = FmDbAdapter.getInstance(this);
	    boolean existEntry = true;
	    // A null station, a null URL or an empty URL all count as a station that no longer exists.
	    final FMStation station = fmdb.getFMStation(listEntry.getUrl());
		if(station==null || station.getUrl()==null || station.getUrl().equals("")) { // entry doesn't exist
			FmPlaylistDbAdapter fmpldb = FmPlaylistDbAdapter.getInstance(this);
			// The orphan entry is deleted and the list refreshed, and no menu is shown for it.
			fmpldb.deletePlaylistEntry(playlist.getType(), playlistId, listEntry.getUrl()); 
			existEntry = false;
			fillList();
		}
		if(existEntry) {
			// FMDetail receives URLs under "mediaurls" as a list, so the one URL is wrapped in a
			// one-element list.
			final ArrayList<String> selectedUrlList = new ArrayList<String>();
			selectedUrlList.add(listEntry.getUrl());
			
		// Only D_NORMAL and A_LAST get a menu; a long press on a B_RECENT entry does nothing.
		switch(playlist.getType()) {
		case D_NORMAL:
			// move and delete of a playlist entry take the plain URL
			station.setUrl(listEntry.getUrl());
			// The order of these six rows must match the indices 0 to 5 handled in onClick below.
			ArrayList<MenuListEntry> menulist = new ArrayList<MenuListEntry>(); 
			menulist.add(new MenuListEntry(R.drawable.blank_line, t.get(T.MESSAGE_MOVEUP)));
			menulist.add(new MenuListEntry(R.drawable.blank_line, t.get(T.MESSAGE_MOVEDOWN)));
			menulist.add(new MenuListEntry(R.drawable.blank_line, t.get(T.DELETE)));
			menulist.add(new MenuListEntry(R.drawable.blank_line, "Details")); 
			menulist.add(new MenuListEntry(R.drawable.blank_line, "Home"));
			menulist.add(new MenuListEntry(R.drawable.blank_line, "Program")); 
			MenuListAdapter adapter = new MenuListAdapter(this, menulist, true);  
			
			new AlertDialog.Builder(this)
		    .setTitle(pref.getText(T.ACTION))
		    	.setAdapter(adapter,  
		              new DialogInterface.OnClickListener() {
		                  public void onClick( DialogInterface dialog, int which) {
		                	  // Any exception thrown by an action is only logged, so a failed
		                	  // action leaves the list as it was.
		                	  try {
		                	  FmPlaylistDbAdapter fmdb = FmPlaylistDbAdapter.getInstance(FavoritEntryList.this);
		                	  switch(which) {
		                	  case 0: // move up within the list
		                		  // The station passed here carries the entry URL set just above,
		                		  // which is what identifies the entry to move.
		                		  fmdb.movePlaylistEntry(station, BaseDbAdapter.Move.UP, playlistId);
			                	  fillList();
		                		  break;
		                	  case 1: // move down within the list
		                		  fmdb.movePlaylistEntry(station, BaseDbAdapter.Move.DOWN, playlistId);
			                	  fillList();
		                		  break;
		                	  case 2: // delete from playlist
				    		      fmdb.deletePlaylistEntry(playlist.getType(), playlistId, station.getUrl());
				                  fillList();
		                		  break;
		                	  case 3: // Details
			                 	    Intent i = new Intent(FavoritEntryList.this, FMDetail.class);
				         	        i.putExtra("mediaurls", selectedUrlList);
			               			// When FMDetail finishes, onActivityResult sees START_ACTIVITY
			               			// and reloads the list.
			               			startActivityForResult(i, START_ACTIVITY);
		                		  break;
		                	  case 4: // Home
			      					Intent webIntent = new Intent(Intent.ACTION_VIEW);
			      					// The home URL is opened with ACTION_VIEW by whichever
			      					// installed app handles that URI.
			      					webIntent.setData(Uri.parse(station.getHome()));
			      					startActivity(webIntent);		                		  
		                		  break;
		                	  case 5: // Program
			      					Intent webIntent2 = new Intent(Intent.ACTION_VIEW);
			      					webIntent2.setData(Uri.parse(station.getProgram()));
			      					startActivity(webIntent2);		                		  
		                		  break;
		                	 
		                	  }
		                	  }
		                	  catch(Exception e) {
		                		  Log.e("error", "action failed", e);
		                	  }
		                  }
		    }).show();
			break;
		case A_LAST: 
			// With no move rows, the indices shift: 0 delete, 1 details, 2 home, 3 program.
			ArrayList<MenuListEntry> menulist2 = new ArrayList<MenuListEntry>(); 
			menulist2.add(new MenuListEntry(R.drawable.blank_line, t.get(T.DELETE)));
			menulist2.add(new MenuListEntry(R.drawable.blank_line, "Details")); 
			menulist2.add(new MenuListEntry(R.drawable.blank_line, "Home"));
			menulist2.add(new MenuListEntry(R.drawable.blank_line, "Program")); 
			MenuListAdapter adapter2 = new MenuListAdapter(this, menulist2, true);  
			
			new AlertDialog.Builder(this)
			  .setTitle(pref.getText(T.MESSAGE_ADD_TO_PLAYLIST))
			  	.setAdapter(adapter2,  
				  new DialogInterface.OnClickListener() {
					public void onClick( DialogInterface dialog, int selector) {
						try {
							FmPlaylistDbAdapter fmdb = FmPlaylistDbAdapter.getInstance(FavoritEntryList.this);
							switch(selector) {
							case 0:
								// Unlike the D_NORMAL branch, the station URL was not overwritten
								// here, so the delete uses the URL stored on the station record.
								fmdb.deletePlaylistEntry(playlist.getType(), playlistId, station.getUrl());
            					fillList();
								break;
							case 1:
			                 	    Intent i = new Intent(FavoritEntryList.this, FMDetail.class);
				         	        i.putExtra("mediaurls", selectedUrlList);
			               			startActivityForResult(i, START_ACTIVITY);
								break;
							case 2: // Home
				      				Intent webIntent = new Intent(Intent.ACTION_VIEW);
				      				webIntent.setData(Uri.parse(station.getHome()));
				      				startActivity(webIntent);		                		  
							    	break;
							case 3: // Program
				      				webIntent = new Intent(Intent.ACTION_VIEW);
				      				webIntent.setData(Uri.parse(station.getProgram()));
				      				startActivity(webIntent);		                		  
    								break;
    	                	}
	                	  }
	                	  catch(Exception e) {
	                		  Log.e("error", "action failed", e);
	                	  }
	                  }
	    }).show();
			break;
		case B_RECENT:
			break;
		}
		}
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// A tap acts on one entry, independent of the list's multiple-choice check state.
		final ArrayList<String> selectedUrlList = new ArrayList<String>();
		List<FMPlaylistEntry> entryList = getPlaylistEntries();
        FMPlaylistEntry listEntry;
        try {
        	listEntry = entryList.get(position);
        }
        catch(Exception e) {
        	// A position outside the freshly read list is ignored.
        	return;
        }
		selectedUrlList.add(listEntry.getUrl());
	    PlaylistDbAdapter playlistAdapter = PlaylistDbAdapter.getInstance(this);
		// The tapped URL is stored as the whole RADIO current playlist; this activity stays open.
		playlistAdapter.insertCurrentPlaylist(PlaylistDbAdapter.CurrentPlaylistType.RADIO, selectedUrlList, 0);
	}
	
	/**
     * will be invoked when an activity was stopped which was called by FavoritEntryList
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	// Results for any other request code are passed to the superclass only.
    	switch(requestCode) {
    	   case START_ACTIVITY:
                fillList();             
                break;
        }
    }
	
    /**
     * to retrieve all the entries for the Playlist
     * @return List<FMPlaylistEntry>
     */
    private List<FMPlaylistEntry> getPlaylistEntries() {
	    FmPlaylistDbAdapter dbAdapter = FmPlaylistDbAdapter.getInstance(this);
	    List<FMPlaylistEntry> entryList = null;
	    // Requires playlist to be loaded; a type matched by no case returns null.
	    switch(playlist.getType()) {
		case A_LAST:
			entryList = dbAdapter.getLastPlayed();
			break;
		case B_RECENT:
			entryList = dbAdapter.getRecentPlayed();
			break;
		case D_NORMAL:
			// Normal playlists are read by the stored playlist's own id, not by the playlistId
			// field.
			entryList = dbAdapter.getPlaylistEntries(playlist.getId());
			break; 
		}		    
	    return entryList;
    }

	/**
	 * to fill the ListActivity with the correct List of Playlist entries
	 */
	private void fillList() {	
		dbAdapter = FmPlaylistDbAdapter.getInstance(this);
		// The playlist row is read again on every fill, so its type and id follow the current
		// database state.
		playlist = dbAdapter.getPlaylist(playlistId);
		// A fresh adapter replaces the old one, so the rows on screen always match the latest
		// database read.
		FMPlaylistEntryListAdapter adapter = new FMPlaylistEntryListAdapter(this, getPlaylistEntries(), new Handler());
		setListAdapter(adapter);
	}
	
	
    // for Menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	// The options menu is the shared one built by ActionHelper.
    	ActionHelper.createOptionMenu(this, menu);
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	// Every option item is routed to ActionHelper, and returning true marks it as handled.
    	ActionHelper.startMenuActivity(this, item.getItemId());
    	return true;
    }


}
