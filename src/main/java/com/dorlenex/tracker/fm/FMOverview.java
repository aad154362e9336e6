/*
 * Builds the radio start screen as a list of six entries, each an icon with a translated label,
 * and opens a different screen when one is tapped. onCreate adds the entries in a fixed order, and
 * onListItemClick maps the tapped position to a target through a switch. The order of the entries
 * and the case numbers must therefore change together. ActionHelper builds and handles the options
 * menu.
 */
package com.dorlenex.tracker.fm;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import com.obvizo.library.i18n.T;
import com.obvizo.library.i18n.Texte;
import com.dorlenex.tracker.R;
import com.dorlenex.tracker.SearchList;
import com.dorlenex.tracker.helper.ActionHelper;
import com.dorlenex.tracker.helper.MenuHelper;
import com.dorlenex.tracker.media.NameList;
import com.dorlenex.tracker.media.db.FolderDbAdapter;
import com.dorlenex.tracker.media.db.MediaDbAdapter;
import com.dorlenex.tracker.media.entities.Folder;
import com.dorlenex.tracker.preferences.ObvizoPreferences;
import com.dorlenex.tracker.radio.player.adapter.MenuListAdapter;
import com.dorlenex.tracker.radio.player.adapter.MenuListEntry;

import java.util.ArrayList;

/*
 * User interface for management of Internet radio stations from public lists.
 * Provides access to following functions:
 * FMSearch     search for public Internet radio station on the basis of different values (e.g. Name, Country, ..)
 * FMList       list stations from public Internet radio station database
 * FMAddStation add manually an own station to the screen
 */

public class FMOverview extends SearchList {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // pref and selectedMenuEntry are not declared here, so they come from SearchList; they and
        // the layout are set before the superclass onCreate runs.
        pref = ObvizoPreferences.getInstance(this);
        selectedMenuEntry = MenuHelper.MenuEntries.RADIO;
        setContentView(R.layout.main);
        super.onCreate(savedInstanceState);
        Texte t = pref.getTexte();
        // Entries are added in position order, matching the switch cases: search 0, radio folder
        // 1, playlists 2, recommended stations 3, refresh 4, add station 5.
        ArrayList<MenuListEntry> menuList = new ArrayList<>();
        menuList.add(new MenuListEntry(R.drawable.button_search, t.get(T.ADVANCED_SEARCH)));
        menuList.add(new MenuListEntry(R.drawable.folder, t.get(T.RADIOFOLDER)));
        menuList.add(new MenuListEntry(R.drawable.playlist_grey, t.get(T.PLAYLISTS)));
        menuList.add(new MenuListEntry(R.drawable.playlist_grey, t.get(T.RECOMMENDED_STATIONS)));
        menuList.add(new MenuListEntry(R.drawable.blank_line, t.get(T.REFRESH_OBVIZO_FM)));
        menuList.add(new MenuListEntry(R.drawable.blank_line, t.get(T.ADD_STATION)));
        setListAdapter(new MenuListAdapter(this, menuList));
    }

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		Intent i = null;
		switch (position) {
		case 0:
			i = new Intent(this, FMSearch.class);
			break;
		case 1:
            // The radio folder is found by asking the folder database for its id and then loading
            // it; NameList gets the "<Home>" filter, a STARTSWITH search type and that folder's
            // id.
            FolderDbAdapter folderDb = FolderDbAdapter.getInstance(this);
            Folder folder = folderDb.getLocalFolder(folderDb.getRadioFolderId(this));
            i = new Intent(this, NameList.class);
            i.putExtra("filter", "<Home>");
            i.putExtra("searchtype", MediaDbAdapter.SearchType.STARTSWITH.toString());
            i.putExtra("folderid", folder.getId());
			break;
        case 2:
            i = new Intent(this, PlaylistOverview.class);
            break;
		case 3:
            // Recommended stations open the same FMList screen as a letter search, told apart by
            // the isrecommended extra.
            i = new Intent(this, FMList.class);
            i.putExtra("isrecommended", true);
			break;
        case 4:
            i = new Intent(this, UpdateObvizoFM.class);
            break;
		case 5:
			i = new Intent(this, FMAddStation.class);
			break;
		}
		startActivity(i);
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
