/*
 * Feeds search suggestions from a cursor whose name column carries a one-letter type prefix.
 * bindView strips the prefix, styles the row by type and stores a MediaEntry on the view, and the
 * click listener set in newView reads that entry back. A tap opens a folder's name list, rebuilds
 * media playback for a file, or stores a station as the current radio playlist. setSearchTerm must
 * be called before file suggestions are tapped, because the file playlist is rebuilt from that
 * term.
 */
package com.dorlenex.tracker.radio.player.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.Filterable;

import com.dorlenex.tracker.R;
import com.dorlenex.tracker.fm.db.FmDbAdapter;
import com.dorlenex.tracker.fm.entities.FMStation;
import com.dorlenex.tracker.media.ObvizoPlayer;
import com.dorlenex.tracker.media.NameList;
import com.dorlenex.tracker.media.db.MediaDbAdapter;
import com.dorlenex.tracker.media.db.MediaDbAdapter.SearchType;
import com.dorlenex.tracker.media.db.PlaylistDbAdapter;
import com.dorlenex.tracker.media.entities.Folder;
import com.dorlenex.tracker.media.entities.MediaEntryView;
import com.dorlenex.tracker.media.entities.MediaEntryView.MediaEntry;
import com.dorlenex.tracker.media.entities.MediaEntryView.MediaEntry.EntryTyp;
import com.dorlenex.tracker.preferences.ObvizoPreferences;

import java.util.ArrayList;

public class SearchSuggestionAdapter extends CursorAdapter implements Filterable {
	private	String		searchTerm;
	private ObvizoPreferences pref;

	
	public SearchSuggestionAdapter(Context context, Cursor cursor, ObvizoPreferences pref) {
	    super(context, cursor);
	    this.pref = pref;
	}

	public View newView(Context context, Cursor cursor, ViewGroup parent) {
	    // The text set here still has the raw prefix; CursorAdapter calls bindView after newView,
	    // which replaces it.
	    MediaEntryView view		 = (MediaEntryView) LayoutInflater.from(context).inflate(R.layout.suggestion_list_item, parent, false);
		final Context mContext	 = context;
		 
		view.setText(cursor.getString(1));
		view.setOnClickListener( new OnClickListener() {
	
			public void onClick(View v) {
			
				MediaEntryView tv  = (MediaEntryView) v;
				// This is the entry bindView attached, so its type and id match the row currently
				// shown.
				MediaEntry entry   = tv.getMediaEntry();	
				String filter	   = entry.getText();
				
				
				switch (entry.getEntryTyp()) {
				case FOLDER :
					MediaDbAdapter dbFolderAdapter	=	MediaDbAdapter.getInstance(mContext);
					// Folders open NameList with a starts-with search on the folder text and the
					// id of the folder found for it.
					Folder folder = dbFolderAdapter.getFolderIdFromFilter(filter,true);
					Intent i = new Intent(mContext, NameList.class);
					i.putExtra("filter", filter);
					i.putExtra("searchtype", SearchType.STARTSWITH.toString());
					i.putExtra("folderid", folder.getId());
					mContext.startActivity(i);			
					break;
				case FILE :				
				  i = new Intent(mContext,	ObvizoPlayer.class);
					ArrayList<String> selectedUrlList 			= 	new ArrayList<String>();
					MediaDbAdapter  dbMediaAdapter				=	MediaDbAdapter.getInstance(mContext);
					folder						 				= 	dbMediaAdapter.getFolderIdFromFilter(filter,false);
					Cursor cursor 	 							= 	dbMediaAdapter.getNameCursor(folder, SearchType.FULLTEXT, searchTerm, true);
					int fileCounter								=	0;
					int position								=	0;
					// Each row adds its URL from column 2, and position becomes the 1-based count
					// of the last row whose name equals the filter, or 0 when none does.
					while (cursor.moveToNext()) {
						 fileCounter++;
						 if (cursor.getString(1)!=null && cursor.getString(1).equals(filter))
							 position	=	fileCounter;
						 selectedUrlList.add(cursor.getString(2)); 
					}
					cursor.close();			
					PlaylistDbAdapter dbPlaylistAdapter =	PlaylistDbAdapter.getInstance(mContext) ;	
					dbPlaylistAdapter.insertCurrentPlaylist(PlaylistDbAdapter.CurrentPlaylistType.MEDIA, selectedUrlList, position);
		  
					// The player is started with playernewstart set, after the playlist has been
					// stored.
					i.putExtra("playernewstart", true);
					mContext.startActivity(i);	
					break;
				case STATION :
					filter = tv.getText().toString();
				  FmDbAdapter dbFmAdapter	= FmDbAdapter.getInstance(mContext);
				  FMStation station = dbFmAdapter.getFMStation(entry.getId());	
					selectedUrlList =	new ArrayList<String>();
					// This path uses getUrl and only stores the radio playlist; no activity is
					// started and no message is sent.
					selectedUrlList.add(station.getUrl());
					PlaylistDbAdapter playlistAdapter		=	PlaylistDbAdapter.getInstance(mContext) ;	
					playlistAdapter.insertCurrentPlaylist(PlaylistDbAdapter.CurrentPlaylistType.RADIO, selectedUrlList, 0);
					break;
				default :
					break;
				}	
	        }
		});
		return view;
	}
	
	public void bindView(View view, Context context, Cursor cursor) {
		// Rows get 60 pixels of left padding in landscape and 100 in portrait, and file rows
		// override it to 5. The context must be an Activity because of the cast below.
		int padding = 60;
		Display display = ((Activity) context).getWindowManager().getDefaultDisplay(); 
		if(context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
			padding = 100;

		MediaEntryView tv  = (MediaEntryView) view;
		MediaEntry entry   = new MediaEntry();	
		// The first character is dropped, so "ARock" shows as "Rock" and is typed STATION; any
		// prefix other than A, B or C is treated as a file.
		entry.setText(cursor.getString(1).substring(1));
		entry.setId(cursor.getInt(0));
		tv.setPadding(padding,0,0,0);
		tv.setText(cursor.getString(1).substring(1));
		tv.setTextSize(16);
		// the first character of the name column marks the entry type
		if (cursor.getString(1).startsWith("A")) {
			entry.setEntryTyp(EntryTyp.STATION);
			tv.setBackgroundResource(R.drawable.bg_radio); 
		}
		else if (cursor.getString(1).startsWith("B")) {
			entry.setEntryTyp(EntryTyp.MEDIA_PLAYLIST);
			tv.setBackgroundResource(R.drawable.bg_playlist); 
			tv.setTextSize(16);
		}
		else if (cursor.getString(1).startsWith("C")) {
			entry.setEntryTyp(EntryTyp.FOLDER);
			tv.setBackgroundResource(R.drawable.bg_directory); 
		}
		else {
			entry.setEntryTyp(EntryTyp.FILE);
			tv.setPadding(5,0,0,0);
			tv.setBackgroundResource(R.drawable.bg_file); 
		}
		tv.setMediaEntry(entry);
	}	

	@Override
	public String convertToString(Cursor cursor) {
	   // Returns the name without its type prefix, so text taken from a chosen suggestion never
	   // includes the marker letter.
	   return cursor.getString(1).substring(1);
	}

	public String getSearchTerm() {
		return searchTerm;
	}

	public void setSearchTerm(String searchTerm) {
		this.searchTerm = searchTerm;
	}	
}
