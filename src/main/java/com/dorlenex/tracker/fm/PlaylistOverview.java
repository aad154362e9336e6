/*
 * Lists the stored playlists, followed by two fixed trailing entries (one creates a playlist, one
 * shows a help dialog), above a footer gallery menu. fillList reloads the playlists from
 * FmPlaylistDbAdapter and rebuilds the adapter. Every path that can change the data (move, delete,
 * returning from another screen) calls it again. A tap opens a playlist's entries, the editor for
 * a new playlist, or the help text; a long press on a normal playlist opens a four-item action
 * dialog. playlistList is shared by all handlers, and list positions index it directly.
 */
package com.dorlenex.tracker.fm;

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
import com.dorlenex.tracker.fm.db.BaseDbAdapter;
import com.dorlenex.tracker.fm.db.FmPlaylistDbAdapter;
import com.dorlenex.tracker.helper.ActionHelper;
import com.dorlenex.tracker.helper.Helper;
import com.dorlenex.tracker.helper.MenuHelper;
import com.dorlenex.tracker.media.adapter.PlaylistOverviewAdapter;
import com.dorlenex.tracker.media.entities.Folder;
import com.dorlenex.tracker.media.entities.Playlist;
import com.dorlenex.tracker.preferences.ObvizoPreferences;
import com.dorlenex.tracker.radio.player.adapter.MenuListAdapter;
import com.dorlenex.tracker.radio.player.adapter.MenuListEntry;

import java.util.ArrayList;
import java.util.List;

/**
 * Uebersicht aller Favoriten.
 * 
 *
 */
public class PlaylistOverview extends ListActivity {
	/**
	 * Holds the database playlists followed by the two synthetic entries added in fillList; a
	 * ListView position is used as an index here, so it must stay in step with the adapter.
	 */
	private List<Playlist> playlistList;
	private FmPlaylistDbAdapter dbAdapter;
	private static final int START_ACTIVITY = 1;
	private List<Folder> folderList;
	private ObvizoPreferences pref;
	private ArrayList<String> selectedUrlList;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// pref is set before fillList runs, because fillList reads localized names from it.
		pref = ObvizoPreferences.getInstance(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list_gallery);
		fillList();
		Gallery gallery = (Gallery) findViewById(R.id.gallery_footer);
		MenuHelper helper = new MenuHelper(this, MenuHelper.EntryType.LASTRADIO);
		helper.initGallery(gallery, MenuHelper.MenuEntries.PLAYLIST);
		getListView().setTextFilterEnabled(true);
		ListView lv = getListView();
		// The long press is consumed only for normal playlists, which show the action menu.
		lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View v, int pos, long id) {
				onLongListItemClick(v, pos, id);
				return playlistList.get(pos).getType() == Playlist.Type.D_NORMAL;
			}

		});

	}

	/**
	 * On long press on a normal playlist =&gt; menu to move, edit or delete it
	 * 
	 * @param v
	 * @param position
	 * @param id
	 */
	protected void onLongListItemClick(View v, int position, long id) {
		ArrayList<MenuListEntry> menuList = new ArrayList<MenuListEntry>();
		final Playlist playlist = playlistList.get(position);
		// Only normal playlists get menu entries; for any other type the list stays empty and the
		// size check below shows no dialog.
		if (playlist.getType() == Playlist.Type.D_NORMAL) {
			menuList.add(new MenuListEntry(R.drawable.blank_line, pref.getText(T.MESSAGE_MOVEUP)));
			menuList.add(new MenuListEntry(R.drawable.blank_line, pref.getText(T.MESSAGE_MOVEDOWN)));
			menuList.add(new MenuListEntry(R.drawable.blank_line, pref.getText(T.EDIT)));
			menuList.add(new MenuListEntry(R.drawable.blank_line, pref.getText(T.DELETE)));
		}
		if (menuList.size() > 0) {
			MenuListAdapter adapter = new MenuListAdapter(this, menuList, true);
			new AlertDialog.Builder(this).setTitle(pref.getText(T.ACTION)).setAdapter(adapter, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					final FmPlaylistDbAdapter fmdb = FmPlaylistDbAdapter.getInstance(PlaylistOverview.this);
					// which is the index in menuList, so the cases must follow the order of the
					// four add calls above: 0 up, 1 down, 2 edit, 3 delete.
					switch (which) {
					case 0:
						fmdb.movePlaylist(playlist, BaseDbAdapter.Move.UP);
						// The move changes the stored order, so the list is reloaded to show it.
						fillList();
						break;

					case 1:
						fmdb.movePlaylist(playlist, BaseDbAdapter.Move.DOWN);
						fillList();
						break;

					case 2:
						Intent i = new Intent(PlaylistOverview.this, PlaylistEdit.class);
						// The editor receives an existing playlist under the key "_id", while the
						// new-playlist path in onListItemClick passes "playlistid" with 0.
						i.putExtra("_id", playlist.getId());
						startActivityForResult(i, START_ACTIVITY);
						break;

					case 3:
						// The dialog theme is applied only while this confirmation is built;
						// resetTheme is called straight after show(), which returns without
						// waiting for a button.
						Helper.setDialogTheme(PlaylistOverview.this);
						new AlertDialog.Builder(PlaylistOverview.this).setIcon(R.drawable.alert_dialog_icon).setTitle(pref.getText(T.QUESTION_ENTRY_REMOVED))
								.setPositiveButton(pref.getText(T.OK), new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										FmPlaylistDbAdapter fmdb = FmPlaylistDbAdapter.getInstance(PlaylistOverview.this);
										// Deletion happens only on OK; the Cancel handler does
										// nothing.
										fmdb.deletePlaylist(playlist);
										Helper.showMessage(PlaylistOverview.this, pref.getText(T.MESSAGE_ENTRY_REMOVED));
										fillList();
									}
								})

								.setNegativeButton(pref.getText(T.CANCEL), new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {

									}
								}).show();
						pref.resetTheme();

						break;
					default:
						break;
					}
				}
			}).show();
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {

		final Playlist playlist = playlistList.get(position);
		// The two synthetic types get their own handling; every other type, normal playlists
		// included, opens that playlist's entries.
		switch (playlist.getType()) {
		case E_NEWPLAYLIST:
			Intent i = new Intent(this, PlaylistEdit.class);
			i.putExtra("playlistid", 0);
			startActivityForResult(i, START_ACTIVITY);
			break;
		case F_HELP:
			Helper.setDialogTheme(this);
			new AlertDialog.Builder(this).setIcon(R.drawable.alert_dialog_icon).setTitle(pref.getText(T.MESSAGE_EDIT_DELETE))
					.setPositiveButton(pref.getText(T.OK), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// nix
						}
					}).show();
			pref.resetTheme();
			break;
		default:
			i = new Intent(this, FavoritEntryList.class);
			i.putExtra("playlistid", playlist.getId());
			startActivityForResult(i, START_ACTIVITY);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Reloads for any request and result code, including a cancelled editor, so changes made
		// on other screens appear here.
		fillList();
	}

	// #########################################################################
	// MENU
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		ActionHelper.createOptionMenu(this, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		ActionHelper.startMenuActivity(this, item.getItemId());
		return true;
	}

	// #########################################################################

	private void fillList() {
		dbAdapter = FmPlaylistDbAdapter.getInstance(this);
		playlistList = dbAdapter.getAllPlaylists();
		// Two synthetic entries are appended after the database rows, so they always occupy the
		// last two positions; their ids 1000 and 1001 are set only on these in-memory objects and
		// are not written to the database here.
		Playlist playlist = new Playlist();
		playlist.setId(1000);
		playlist.setName(pref.getText(T.NEWPLAYLIST));
		playlist.setType(Playlist.Type.E_NEWPLAYLIST);
		playlistList.add(playlist);
		Playlist help = new Playlist();
		help.setId(1001);
		help.setName(pref.getText(T.HELP));
		help.setType(Playlist.Type.F_HELP);
		playlistList.add(help);

		// A new adapter is built and set on every call, replacing the previous one.
		PlaylistOverviewAdapter playlistAdapter = new PlaylistOverviewAdapter(this, playlistList);
		setListAdapter(playlistAdapter);
	}
}
