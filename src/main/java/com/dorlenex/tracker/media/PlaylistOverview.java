/*
 * Lists the stored playlists, followed by two added rows: one opens the editor for a new playlist
 * and one shows a help dialog. Taps on ordinary rows open that playlist's entry list. fillList
 * rebuilds playlistList and hands that same list to the adapter, so a list position is also an
 * index into playlistList in both click handlers. Long presses on normal playlists offer edit and
 * delete through a dialog. A confirmed delete, like every return from a started activity, calls
 * fillList again so the screen matches the database.
 */
package com.dorlenex.tracker.media;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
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
import com.dorlenex.tracker.media.adapter.PlaylistOverviewAdapter;
import com.dorlenex.tracker.media.db.PlaylistDbAdapter;
import com.dorlenex.tracker.media.entities.Folder;
import com.dorlenex.tracker.media.entities.Playlist;
import com.dorlenex.tracker.preferences.ObvizoPreferences;
import com.dorlenex.tracker.preferences.PlaylistEdit;
import com.dorlenex.tracker.radio.player.adapter.MenuListAdapter;
import com.dorlenex.tracker.radio.player.adapter.MenuListEntry;

import java.util.ArrayList;
import java.util.List;

public class PlaylistOverview extends ListActivity  {

    /**
     * Request code for every activity started here; onActivityResult does not check it and
     * refreshes the list for any result.
     */
    private static final int START_ACTIVITY = 1;
    private ArrayList<String> selectedUrlList;
    
    /**
     * Backing list for the adapter, with database playlists first and then the new-playlist and
     * help rows that fillList appends; it is replaced on each refresh.
     */
    private List<Playlist> playlistList;
    private List<Folder> folderList;
    private PlaylistDbAdapter dbAdapter;
    private ObvizoPreferences pref;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The preferences instance is fetched first because fillList, called below, reads the
        // localized row names from it.
        pref = ObvizoPreferences.getInstance (this);
        super.onCreate (savedInstanceState);
        setContentView (R.layout.list_gallery);
        
        fillList();
        
        Gallery gallery = (Gallery) findViewById (R.id.gallery_footer);
        MenuHelper helper = new MenuHelper (this, MenuHelper.EntryType.LASTMEDIA);
        helper.initGallery (gallery, MenuHelper.MenuEntries.PLAYLIST);
        getListView().setTextFilterEnabled(true);
        
        ListView lv = getListView();
        // ListActivity has no long-click callback, so long presses go through this listener; it
        // returns true, consuming the event, only for D_NORMAL rows, and other rows report it as
        // unhandled.
        lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> av, View v,
                                           int pos, long id) {
                onLongListItemClick(v,pos,id);
                return playlistList.get(pos).getType() == Playlist.Type.D_NORMAL;
            }
        });
    }
    
    /**
     * Builds the action menu for the pressed row; only D_NORMAL playlists get entries, so the
     * empty-menu check below means the new and help rows show no dialog.
     */
    protected void onLongListItemClick(View v, int position, long id) {
        ArrayList<MenuListEntry> menuList = new ArrayList<MenuListEntry>();
        final Playlist playlist = playlistList.get(position);
        
        if (playlist.getType() == Playlist.Type.D_NORMAL) {
            menuList.add(new MenuListEntry(R.drawable.blank_line, pref.getText(T.EDIT)));
            menuList.add(new MenuListEntry(R.drawable.blank_line,pref.getText(T.DELETE)));
        }
        
        if (menuList.size() > 0) {
            MenuListAdapter adapter = new MenuListAdapter(this, menuList, true);
            new AlertDialog.Builder(this)
                .setTitle (pref.getText(T.ACTION))
                .setAdapter(adapter, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the index into menuList, so 0 is edit and 1 is delete, matching
                        // the order the entries were added above.
                        switch (which) {
                            case 0:
                                Intent i = new Intent (PlaylistOverview.this, PlaylistEdit.class);
                                // The playlist id goes to the editor under the key "_id".
                                i.putExtra("_id", playlist.getId());
                                PlaylistOverview.this.startActivityForResult (i, START_ACTIVITY);
                                break;
                            case 1:
                                // The dialog theme is set before the builder is created and reset
                                // right after show(), so it applies only while this confirmation
                                // dialog is built.
                                Helper.setDialogTheme(PlaylistOverview.this);
                                new AlertDialog.Builder(PlaylistOverview.this)
                                    .setIcon (R.drawable.alert_dialog_icon)
                                    .setTitle (pref.getText(T.QUESTION_ENTRY_REMOVED))
                                    .setPositiveButton(pref.getText(T.OK), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            PlaylistDbAdapter dbPlaylist = PlaylistDbAdapter.getInstance(PlaylistOverview.this);
                                            // After the row is removed, fillList reloads from the
                                            // database so that positions in playlistList and in
                                            // the adapter line up again.
                                            dbPlaylist.deletePlaylist (playlist);
                                            Helper.showMessage (PlaylistOverview.this, pref.getText(T.MESSAGE_ENTRY_REMOVED));
                                            
                                            fillList();
                                        }
                                    })
                                    .setNegativeButton (pref.getText(T.CANCEL), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                        }
                                    })
                                    .show();
                                pref.resetTheme();
                                break;
                        }
                    }
                })
                .show();
            
        }
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
      // position indexes playlistList directly because the adapter was built over that same list.
      Playlist playlist = playlistList.get(position);
      switch (playlist.getType()) {
          // The row with id 1000 starts the editor with playlistid 0.
          case E_NEWPLAYLIST:
              Intent i = new Intent (this, PlaylistEdit.class);
              i.putExtra("playlistid", 0);
              startActivityForResult (i, START_ACTIVITY);                      
          break;
          case F_HELP:
              Helper.setDialogTheme(this);
              new AlertDialog.Builder(this)
                          .setIcon (R.drawable.alert_dialog_icon)
                          .setTitle (pref.getText(T.MESSAGE_EDIT_DELETE))
                          .setPositiveButton(pref.getText(T.OK), new DialogInterface.OnClickListener() {
                              public void onClick(DialogInterface dialog, int whichButton) {
                              }
                          })
                          .show();
              pref.resetTheme();
          break;
          default:
              // i is the variable declared in the E_NEWPLAYLIST case, which Java switch scope lets
              // this case assign and reuse; ordinary playlists open their entry list by their
              // database id.
              i = new Intent (this, PlaylistEntryList.class);
              i.putExtra("playlistid", playlist.getId());
              startActivityForResult (i, START_ACTIVITY);
          break;
      }
    }
    
    /**
     * Refreshes on every return, whatever the request or result code, so creations, edits or
     * deletions made in the started activity show up.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        fillList();
    }

    /**
     * Menu creation is delegated to ActionHelper, and returning true lets the menu be shown.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
      ActionHelper.createOptionMenu (this, menu);
      return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
      // Handle item selection
      ActionHelper.startMenuActivity (this, item.getItemId());
      // Every selection is reported as handled after ActionHelper starts the matching activity.
      return true;
    }  
    
    /**
     * Reloads from the database and appends the two added rows at the end; their ids 1000 and 1001
     * only tag them, because both click handlers dispatch on the row's type rather than its id.
     */
    private void fillList () {
		
        dbAdapter = PlaylistDbAdapter.getInstance(this);
        playlistList = dbAdapter.getAllPlaylists();
        Playlist playlist;
        
        playlist = new Playlist();
        playlist.setId(1000);
        playlist.setName (pref.getText(T.NEWPLAYLIST));
        playlist.setType (Playlist.Type.E_NEWPLAYLIST);
        playlistList.add (playlist);
        
        playlist = new Playlist();
        playlist.setId(1001);
        playlist.setName (pref.getText(T.HELP));
        playlist.setType (Playlist.Type.F_HELP);        
        playlistList.add (playlist);
        
        
        PlaylistOverviewAdapter playlistAdapter = new PlaylistOverviewAdapter(this, playlistList);
        
        // Bind data to adapter
        setListAdapter (playlistAdapter);
	}

}
