/*
 * Lists the names returned by one folder's media query as a multi-choice list, and lets the user
 * play the checked entries, add them to a chosen playlist or add them to the quicklist. onCreate
 * reads the filter, search type and folder id from the launching intent, fills the list from
 * column 1 of the name cursor and then closes that cursor. Each button handler runs the same query
 * again with the stored folder, search type and filter, and maps checked list positions back to
 * cursor rows. Positions only match rows while the query returns the same rows in the same order.
 * When nothing is checked, a message dialog is shown and nothing is written.
 */
package com.dorlenex.tracker.media;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;

import com.obvizo.library.i18n.T;
import com.dorlenex.tracker.R;
import com.dorlenex.tracker.helper.ActionHelper;
import com.dorlenex.tracker.helper.Helper;
import com.dorlenex.tracker.media.db.MediaDbAdapter;
import com.dorlenex.tracker.media.db.PlaylistDbAdapter;
import com.dorlenex.tracker.media.entities.Folder;
import com.dorlenex.tracker.media.entities.Playlist;
import com.dorlenex.tracker.preferences.ObvizoPreferences;
import com.dorlenex.tracker.radio.player.adapter.MenuListAdapter;
import com.dorlenex.tracker.radio.player.adapter.MenuListEntry;

import java.util.ArrayList;

public class NameSelectList extends ListActivity {
	
	private static final int START_ACTIVITY = 0;
    private MediaDbAdapter dbAdapter;
    private Cursor folderCursor;
    Folder folder;
    private String[] playlistArray;
    private ObvizoPreferences pref;
    private String url = "";
    private String prefix = "";
    private String filter = "";
    private String searchType = "";
    ArrayList<String> fileList = new ArrayList<String>();
 
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		
		super.onCreate(savedInstanceState);
		pref = ObvizoPreferences.getInstance(this);
		setContentView(R.layout.media_name_select_list);
		
		pref.getTexte();
		
		Intent i = getIntent();
		filter = i.getStringExtra("filter");
		searchType = i.getStringExtra("searchtype");
		// A missing extra falls back to FULLTEXT, because SearchType.valueOf later needs the name
		// of an enum constant. Any other string makes valueOf throw IllegalArgumentException.
		if(searchType == null) {
			searchType = MediaDbAdapter.SearchType.FULLTEXT.toString();
		}
		url = i.getStringExtra("url");
		prefix = i.getStringExtra("prefix");
		
		// An intent without "folderid" looks up folder 0.
		int folderId = i.getIntExtra("folderid", 0);
		
		dbAdapter = MediaDbAdapter.getInstance(this);
		 
    	try { 
    		folder = dbAdapter.getLocalFolder(folderId);
	    	folderCursor = dbAdapter.getNameCursor(folder, MediaDbAdapter.SearchType.valueOf(searchType), filter);
	    
	        // Only column 1 is copied into the adapter. The handlers read column 2 of the same
	        // rows later.
	        ArrayAdapter<String> adapter = new ArrayAdapter<String>(
	        		this,
	        		R.layout.row_multiple_choice,
	        		dbAdapter.cursorToArray(folderCursor, 1)
	        );
	     
	        this.setListAdapter(adapter);
	        // The rows are now held in the array, so the cursor can be closed here. Every handler
	        // opens its own cursor.
	        folderCursor.close();
    	} catch (Exception e) {
    		Log.e("error", "Fehler", e);
    	}
    	 
        ListView listView = getListView();
        listView.setItemsCanFocus(false);
        // Multiple choice mode is what makes getCheckedItemPositions report the checked rows that
        // the buttons act on.
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        
        ImageButton buttonPlay = (ImageButton) findViewById(R.id.button_play);
        ImageButton buttonToQuicklist = (ImageButton) findViewById(R.id.button_toquicklist);
		ImageButton buttonToPlaylist = (ImageButton) findViewById(R.id.button_toplaylist);
        
		buttonPlay.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
			    
				SparseBooleanArray sa = getListView().getCheckedItemPositions();
				
				// The array can keep keys whose value is false. For example, checking row 3 and
				// then unchecking it leaves size 1 with value false, so a true value has to be
				// searched for as well.
				if(sa.size() == 0 || sa.indexOfValue(true) < 0) {
					// The dialog theme is applied just for this dialog and reset right after show.
					Helper.setDialogTheme(NameSelectList.this);
		    		
					new AlertDialog.Builder(NameSelectList.this)
						.setMessage(pref.getText(T.MESSAGE_SELECT_ENTRIES))
						.setPositiveButton("OK", null)
						.show();
					
					pref.resetTheme();
					return;
				}
				
				dbAdapter = MediaDbAdapter.getInstance(NameSelectList.this);
				folderCursor = dbAdapter.getNameCursor(folder, MediaDbAdapter.SearchType.valueOf(searchType), filter);
				ArrayList<String> selectedUrlList = new ArrayList<String>();
				// Keys come in ascending position order. With rows 0 and 4 checked, column 2 of
				// cursor rows 0 and 4 is queued in that order.
				for(int j=0; j<sa.size(); j++)
				{ 
					if(!sa.valueAt(j)) continue;
					folderCursor.moveToPosition(sa.keyAt(j));
					selectedUrlList.add(folderCursor.getString(2));
					
				}
				folderCursor.close();
				
				PlaylistDbAdapter playlistAdapter = PlaylistDbAdapter.getInstance(NameSelectList.this);
				// The checked entries are written as the current MEDIA playlist before the player
				// starts, so the player reads them from there.
				playlistAdapter.insertCurrentPlaylist(PlaylistDbAdapter.CurrentPlaylistType.MEDIA, selectedUrlList, 1); 
				
				Intent i = new Intent(NameSelectList.this, ObvizoPlayer.class);
				// playernewstart marks this as a fresh start of the player with the new list.
				i.putExtra("playernewstart", true);   					
				startActivityForResult(i, START_ACTIVITY);
				
			}
		});
		
		buttonToPlaylist.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				getListView(); 
				SparseBooleanArray sa = getListView().getCheckedItemPositions();
				// Unlike the play handler, this checks only for a true value. An empty array also
				// gives -1 here.
				if(sa.indexOfValue(true) < 0) {
					Helper.setDialogTheme(NameSelectList.this);
					
					new AlertDialog.Builder(NameSelectList.this)
						.setMessage(pref.getText(T.MESSAGE_SELECT_ENTRIES))
						.setPositiveButton("OK", null)
						.show();
					
					pref.resetTheme();
					return;
				}
				PlaylistDbAdapter plAdapter = PlaylistDbAdapter.getInstance(NameSelectList.this);
				Cursor playlistCursor = plAdapter.getNormalPlaylists();
				// The dialog rows follow the cursor order of the normal playlists, which the item
				// click relies on.
				playlistArray = plAdapter.getPlaylistNameArray(playlistCursor, 1, pref.getTexte());
				playlistCursor.close();
				
				ArrayList<MenuListEntry> menuList = new ArrayList<MenuListEntry>();
				for(int j=0; j<playlistArray.length; j++)
				{ 
					menuList.add(new MenuListEntry(R.drawable.blank_line, playlistArray[j]));
				}
				
				MenuListAdapter adapter = new MenuListAdapter(NameSelectList.this, menuList, true);
				AlertDialog.Builder builder = new AlertDialog.Builder(NameSelectList.this);
				
				builder.setTitle(pref.getText(T.MESSAGE_ADD_TO_PLAYLIST))
				.setAdapter(adapter, new DialogInterface.OnClickListener() 
						{
							public void onClick(DialogInterface dialog, int which) 
							{
								PlaylistDbAdapter plAdapter = PlaylistDbAdapter.getInstance(NameSelectList.this);
								// The playlists are queried again, so "which" selects the right id
								// only if the order has not changed since the dialog was built.
								Cursor playlistCursor = plAdapter.getNormalPlaylists();
								// cursor starts before the first row, so this lands on row "which"
								playlistCursor.move(which+1);
								// Column 0 holds the playlist id.
								int playlistId = playlistCursor.getInt(0);
								playlistCursor.close();
								
								// Checked positions are read when the dialog item is chosen, not
								// when the button was pressed.
								SparseBooleanArray sa = getListView().getCheckedItemPositions();
								dbAdapter = MediaDbAdapter.getInstance(NameSelectList.this);
							    folderCursor = dbAdapter.getNameCursor(folder, MediaDbAdapter.SearchType.valueOf(searchType), filter);
							       
								for(int j=0; j<sa.size(); j++)
								{ 
									if(!sa.valueAt(j)) continue;
									folderCursor.moveToPosition(sa.keyAt(j));
									// Each checked row is stored with its shown name (column 1)
									// and its column 2 value.
									plAdapter.insertPlaylistEntries(playlistId, folderCursor.getString(1), folderCursor.getString(2));
								}
								folderCursor.close();
								
								Helper.showMessage(NameSelectList.this, pref.getText(T.MESSAGE_TO_PLAYLIST_ADDED_ENTRIES));
							}
						}
					)
					.show();
			}
		});
		
		
		buttonToQuicklist.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				getListView();
				
				// Any failure in this handler is only logged, and no success message is shown.
				try { 
					
				    SparseBooleanArray sa = getListView().getCheckedItemPositions();
					if(sa.indexOfValue(true) < 0) {
						Helper.setDialogTheme(NameSelectList.this);
						
						new AlertDialog.Builder(NameSelectList.this)
							.setMessage(pref.getText(T.MESSAGE_SELECT_ENTRIES))
							.setPositiveButton("OK", null)
							.show();
						
						pref.resetTheme();
						return;
					}
					
					PlaylistDbAdapter plAdapter = PlaylistDbAdapter.getInstance(NameSelectList.this);
					
					dbAdapter = MediaDbAdapter.getInstance(NameSelectList.this);
				    folderCursor = dbAdapter.getNameCursor(folder, MediaDbAdapter.SearchType.valueOf(searchType), filter);
				       
					for(int j=0; j<sa.size(); j++)
					{ 
						if(!sa.valueAt(j)) continue;
						folderCursor.moveToPosition(sa.keyAt(j));
						// The quicklist id is looked up again for every checked row.
						plAdapter.insertPlaylistEntries(plAdapter.getPlaylistIdByType(Playlist.Type.C_QUICKLIST), folderCursor.getString(1), folderCursor.getString(2));
					}
					
					folderCursor.close();
					
					Helper.showMessage(NameSelectList.this, pref.getText(T.MESSAGE_TO_QUICKLIST_ADDED_ENTRIES));
				
				} catch (Exception e) {
					Log.e("error", "Fehler", e);
				}
			
			}
		});
		
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Building the menu is delegated to ActionHelper. Returning true makes the menu show.
		ActionHelper.createOptionMenu(this, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every item id is passed to ActionHelper, and true marks the selection as handled.
		ActionHelper.startMenuActivity(this, item.getItemId());
		return true;
	}
	
}
