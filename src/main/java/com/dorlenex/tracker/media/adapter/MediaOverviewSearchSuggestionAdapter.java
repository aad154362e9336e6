/*
 * Shows search suggestions from a cursor whose column 1 holds a one-character type prefix followed
 * by the display text, where "A" marks a folder and anything else a file. bindView styles each row
 * and records an entry in entryList under its display text. The click listener set in newView
 * looks up that entry to choose between two actions. A folder opens NameList filtered by the
 * clicked text; a file builds the current media playlist from a full-text query and starts the
 * player. setSearchTerm should be called before a file suggestion is clicked, because that query
 * reads the search term.
 */
package com.dorlenex.tracker.media.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.Filterable;
import android.widget.TextView;

import com.dorlenex.tracker.R;
import com.dorlenex.tracker.media.ObvizoPlayer;
import com.dorlenex.tracker.media.NameList;
import com.dorlenex.tracker.media.db.MediaDbAdapter;
import com.dorlenex.tracker.media.db.PlaylistDbAdapter;
import com.dorlenex.tracker.media.entities.Folder;
import com.dorlenex.tracker.media.entities.MediaEntryView;
import com.dorlenex.tracker.preferences.ObvizoPreferences;

import java.util.ArrayList;
import java.util.HashMap;

public class MediaOverviewSearchSuggestionAdapter extends CursorAdapter implements Filterable {
	private Context mContext;
	private ObvizoPreferences pref;
	/**
	 * Maps display text to its entry type; a later row with the same text replaces the earlier
	 * one, so a folder and a file with equal text share one entry.
	 */
	private HashMap<String, MediaEntryView.MediaEntry> entryList = new HashMap<String, MediaEntryView.MediaEntry>();
	
	private String searchTerm;
	private Folder folder;

	public MediaOverviewSearchSuggestionAdapter(Context context, Cursor c, ObvizoPreferences pref) {
		super(context, c);
		this.pref = pref;
		mContext = context;
	}
	
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) 
    {
        final LayoutInflater inflater = LayoutInflater.from(context);
        TextView suggestion = (TextView)inflater.inflate(R.layout.suggestion_list_item, parent, false);
        final Context mContext = context;
        
        // This sets the raw value with its prefix; CursorAdapter calls bindView right after
        // newView, which replaces it with the stripped text.
        suggestion.setText(cursor.getString(1));
        suggestion.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TextView tv = (TextView) v;
				String filter = tv.getText().toString();
				tv.getBackground();
				
				// The view text was set by bindView without the prefix, so it matches the keys
				// that bindView put into entryList.
				MediaEntryView.MediaEntry entry = entryList.get(filter);
				if (entry.getEntryTyp() == MediaEntryView.MediaEntry.EntryTyp.FOLDER)
				{
					Intent i = new Intent(mContext, NameList.class);
					i.putExtra("filter",filter);
					i.putExtra("searchtype",MediaDbAdapter.SearchType.STARTSWITH.toString());
					if (folder != null) {
						i.putExtra("folderid", folder.getId());
					}
					mContext.startActivity(i);
				}
				else
				{
					Intent i = new Intent(mContext, ObvizoPlayer.class);
					ArrayList<String> selectedUrlList = new ArrayList<String>();
					// position becomes the 1-based row number of the last row whose column 1
					// equals the clicked text, or stays 0; for rows "a", "b", "c" with "b"
					// clicked, it is 2.
					int fileCounter = 0;
					int position = 0;
					
					MediaDbAdapter mediaDbAdapter = MediaDbAdapter.getInstance(mContext);
					
					Cursor cursor = mediaDbAdapter.getNameCursor(folder, MediaDbAdapter.SearchType.FULLTEXT, getSearchTerm());
					while (cursor.moveToNext()) {
						fileCounter++;
						if (cursor.getString(1) != null && cursor.getString(1).equals(filter))
						{
							position = fileCounter;
						}
						// Column 2 of every row is added in cursor order, so the list index of the
						// clicked file is position minus one.
						selectedUrlList.add(cursor.getString(2));
					}
					cursor.close();
					
					PlaylistDbAdapter playlistDbAdapter = PlaylistDbAdapter.getInstance(mContext);
					// The URL list and start position are stored as the current media playlist
					// before the player starts, and the "playernewstart" extra goes with the
					// intent.
					playlistDbAdapter.insertCurrentPlaylist(PlaylistDbAdapter.CurrentPlaylistType.MEDIA, selectedUrlList, position);

					i.putExtra("playernewstart", true);
					mContext.startActivity(i);
				}
			}
		});
        return suggestion;
    }

    @Override
	public void bindView(View view, Context context, Cursor cursor) 
    {
    	// The cast requires the adapter's views to be bound with an Activity context.
    	Activity activity = (Activity) context;
        int paddingLeft = 60;
        TextView tv =  ((TextView) view);
        
        // Folder rows get a left padding of 100 when the display rotation is 90 degrees and 60
        // otherwise; file rows always use 5.
        if(activity.getWindowManager().getDefaultDisplay().getOrientation() == Surface.ROTATION_90) {
        	paddingLeft = 100;
        }

        // Das erste Zeichen kennzeichnet den Typ: "A" = Ordner, sonst Datei
        MediaEntryView.MediaEntry entry = new MediaEntryView.MediaEntry();
        // For "AMusic" the entry text is "Music" with type FOLDER; for "Bsong" it is "song" with
        // type FILE.
        entry.setText(cursor.getString(1).substring(1));
        if (cursor.getString(1).startsWith("A"))
        {
        	entry.setEntryTyp(MediaEntryView.MediaEntry.EntryTyp.FOLDER);
        	tv.setBackgroundResource(R.drawable.bg_directory);
            tv.setPadding(paddingLeft,0,0,0);
            tv.setText(cursor.getString(1).substring(1));
            tv.setTextSize(16);
        }
        else
        {
        	entry.setEntryTyp(MediaEntryView.MediaEntry.EntryTyp.FILE);
            tv.setPadding(5,0,0,0);
            tv.setBackgroundResource(R.drawable.bg_file);
            tv.setText(cursor.getString(1).substring(1));
            tv.setTextSize(14);
        }
        entryList.put(entry.getText(), entry);
    }
    
    @Override
    public String convertToString(Cursor cursor) {
		// The prefix is stripped, so choosing a suggestion puts only the display text into the
		// search field.
		return cursor.getString(1).substring(1);
	}

	/**
	 * @return the searchTerm
	 */
	public String getSearchTerm() {
		return searchTerm;
	}

	/**
	 * @param searchTerm the searchTerm to set
	 */
	public void setSearchTerm(String searchTerm) {
		this.searchTerm = searchTerm;
	}
}
