/*
 * Builds a three-item options menu and maps the chosen item id to an action: going home, playing
 * the quick list or emptying it. createOptionMenu and startMenuActivity share the MENU_* ids, so
 * the two must change together. Playing reads the quick list's entries from the playlist database,
 * writes their URLs as the current media playlist, then starts the player with a fresh-start flag.
 * The two starting actions cast the context to Activity, so callers must pass an Activity.
 */
package com.dorlenex.tracker.helper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.Menu;

import com.obvizo.library.i18n.T;
import com.dorlenex.tracker.main;
import com.dorlenex.tracker.media.ObvizoPlayer;
import com.dorlenex.tracker.media.db.PlaylistDbAdapter;
import com.dorlenex.tracker.media.entities.Media;
import com.dorlenex.tracker.media.entities.Playlist;
import com.dorlenex.tracker.preferences.ObvizoPreferences;

import java.util.ArrayList;
import java.util.List;

public class ActionHelper {
	private static final int START_ACTIVITY = 0;
	
	/**
	 * Ids count up from Menu.FIRST and must stay distinct, because startMenuActivity switches on
	 * them.
	 */
	private static final int MENU_HOME = (Menu.FIRST);
    private static final int MENU_START_QUICKLIST = (Menu.FIRST +1);
    private static final int MENU_CLEAR_QUICKLIST = (Menu.FIRST +2);

    
	public static void createOptionMenu(Context context, Menu menu){
		ObvizoPreferences pref = ObvizoPreferences.getInstance(context);
    	
		// Each item gets its own group (0, 1, 2), so the items can be shown or hidden by group
		// independently.
		menu.add(Menu.NONE, MENU_HOME, Menu.NONE, pref.getText(T.HOME));
    	menu.add(1, MENU_START_QUICKLIST, Menu.NONE, pref.getText(T.PLAY_QUICKLIST));
    	menu.add(2, MENU_CLEAR_QUICKLIST, Menu.NONE, pref.getText(T.CLEAR_QUICKLIST));    	
	}
	
	public static void startMenuActivity(Context context, int menuaction){
		Intent intent;
		
		// Any id that matches no MENU_* constant falls through and does nothing.
		switch (menuaction){
		case MENU_HOME:
			intent = new Intent(context, main.class);
			((Activity)context).startActivityForResult(intent, START_ACTIVITY);
			break;
		case MENU_START_QUICKLIST:
			intent = new Intent(context, ObvizoPlayer.class);
			
			ObvizoPreferences pref = ObvizoPreferences.getInstance(context);
			
			ArrayList<String> selectedUrlList = new ArrayList<String>();
			
			PlaylistDbAdapter pdba = PlaylistDbAdapter.getInstance(context);
			
    		int playlistid = pdba.getPlaylistIdByType(Playlist.Type.C_QUICKLIST);
    	    List<Media> mediaList = pdba.getPlaylistEntries(playlistid);
    	    for (Media media: mediaList){
    	    	selectedUrlList.add(media.getUrl());
    	    }
    	    // The URLs keep the order of the playlist entries; an empty quick list gives an empty
    	    // URL list, which is still passed on before the player starts.
    	    pdba.insertCurrentPlaylist(PlaylistDbAdapter.CurrentPlaylistType.MEDIA, selectedUrlList, 1);
    	    
    	    intent.putExtra("playernewstart", true);
            ((Activity)context).startActivityForResult(intent, START_ACTIVITY);
			break;
		case MENU_CLEAR_QUICKLIST:
			pref = ObvizoPreferences.getInstance(context);
			
			selectedUrlList = new ArrayList<String>();
			
			pdba = PlaylistDbAdapter.getInstance(context);
			
    		pdba.deletePlaylistEntries(pdba.getPlaylistIdByType(Playlist.Type.C_QUICKLIST));
        
			break;
		}
		
	}
}
