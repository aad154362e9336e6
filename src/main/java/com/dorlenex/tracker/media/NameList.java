/*
 * Lists the local media of one folder, queried by a filter and a search type that arrive as intent
 * extras. fillList loads the rows into mediaList and puts a synthetic edit entry of type 1000 at
 * index 0. Both click handlers use that type to tell the edit entry apart. A tap on a real row
 * stores the current playlist and opens the player. A tap on the edit entry opens NameSelectList
 * with the same extras. A long click offers remove, rename, quicklist and playlist actions.
 * fillList runs again after each change and after any launched activity returns.
 */
package com.dorlenex.tracker.media;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ListView;
import android.widget.TextView;

import com.obvizo.library.i18n.T;
import com.dorlenex.tracker.R;
import com.dorlenex.tracker.helper.ActionHelper;
import com.dorlenex.tracker.helper.Helper;
import com.dorlenex.tracker.helper.MenuHelper;
import com.dorlenex.tracker.media.adapter.ListMediaAdapter;
import com.dorlenex.tracker.media.db.MediaDbAdapter;
import com.dorlenex.tracker.media.db.PlaylistDbAdapter;
import com.dorlenex.tracker.media.entities.Folder;
import com.dorlenex.tracker.media.entities.Media;
import com.dorlenex.tracker.media.entities.Playlist;
import com.dorlenex.tracker.preferences.ObvizoPreferences;
import com.dorlenex.tracker.radio.player.adapter.MenuListAdapter;
import com.dorlenex.tracker.radio.player.adapter.MenuListEntry;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the local media of a folder that match a filter. The first entry
 * opens the editing of all entries.
 */
public class NameList extends ListActivity {
	private ObvizoPreferences pref;
	private MediaDbAdapter dbAdapter;
	private Cursor folderCursor;
	/**
	 * url, prefix, filter and searchType come from the starting intent and are passed on unchanged
	 * to NameSelectList.
	 */
	private String url = "";
	private String prefix = "";
	private String filter = "";
	private String searchType = "";
	ArrayList<String> fileList = new ArrayList<String>();
	/**
	 * Holds the rows in display order, with the edit entry at index 0, so list positions index
	 * straight into it; fillList replaces it.
	 */
	private List<Media> mediaList = new ArrayList<Media>();
	Folder folder;

	private static final int START_ACTIVITY = 0;

	/**
	 * Creates the activity and all GUI elements.
	 * 
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		pref = ObvizoPreferences.getInstance(this);
		setContentView(R.layout.list_gallery);

		Intent i = getIntent();
		// getStringExtra returns null for a missing extra, and fillList treats a null search type
		// as full-text search.
		filter = i.getStringExtra("filter");
		searchType = i.getStringExtra("searchtype");
		url = i.getStringExtra("url");
		prefix = i.getStringExtra("prefix");
		// Defaults to 0 when the intent carries no folder id.
		int folderId = i.getIntExtra("folderid", 0);

		dbAdapter = MediaDbAdapter.getInstance(this);
		// Loading the folder, the first fillList and all later setup share this try, so if one
		// step throws, the steps after it such as the gallery and long-click listener are not set
		// up.
		try {
			folder = dbAdapter.getLocalFolder(folderId);
			fillList();
			ListView listView = getListView();
			listView.setItemsCanFocus(false);
			// Rows can be checked in multiple-choice mode, and item focus is off so the rows
			// themselves receive the clicks.
			listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
			Gallery gallery = (Gallery) findViewById(R.id.gallery_footer);
			MenuHelper helper = new MenuHelper(this,
					MenuHelper.EntryType.LASTMEDIA);
			helper.initGallery(gallery, MenuHelper.MenuEntries.MEDIA);

			ListView lv = getListView();
			lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

				public boolean onItemLongClick(AdapterView<?> av, View v,
						int pos, long id) {
					// Returning true consumes the long click, so no ordinary item click follows
					// it.
					onLongListItemClick(v, pos, id);
					return true;
				}

			});
		} catch (Exception e) {

		}
	}

	/**
	 * Executes a new activity, which is started, because a list entry has been
	 * clicked.
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// position matches the mediaList index because the adapter is built from that same list.
		final Media media = mediaList.get(position);
		// check, if the edit entry has been clicked
		if (media.getType() != 1000) {
			Intent i = new Intent(this, ObvizoPlayer.class);
			// generate current playlist
			ArrayList<String> selectedUrlList = new ArrayList<String>();
			// Only real media, with type below 1000, go into the playlist in list order, so the
			// edit entry is left out.
			for (Media m : mediaList) {
				if (m.getType() < 1000)
					selectedUrlList.add(m.getUrl());
			}
			PlaylistDbAdapter playlistAdapter = PlaylistDbAdapter.getInstance(this);
			playlistAdapter.insertCurrentPlaylist(PlaylistDbAdapter.CurrentPlaylistType.MEDIA,
					selectedUrlList, position);

			// Marks the player start as new; onActivityResult refills this list when the player
			// returns.
			i.putExtra("playernewstart", true);
			startActivityForResult(i, START_ACTIVITY);
		} else {
			// The edit entry opens NameSelectList with the same filter, search type, url, prefix
			// and folder id, so it works on the same set of media.
			Intent i = new Intent(this, NameSelectList.class);
			i.putExtra("filter", filter);
			i.putExtra("searchtype", searchType);
			i.putExtra("url", url);
			i.putExtra("prefix", prefix);
			i.putExtra("folderid", folder.getId());
			startActivityForResult(i, START_ACTIVITY);
		}
	}

	protected void onLongListItemClick(View v, int position, long id) {
		final Media media = mediaList.get(position);
		// only real media entries have a context menu
		if (media.getType() < 1000) {
			// Only real media get the action dialog; a long click on the edit entry does nothing.
			// In the switch below, which 0 removes, 1 renames, 2 adds to the quicklist and 3 adds
			// to a playlist.
			ArrayList<MenuListEntry> menuList = new ArrayList<MenuListEntry>();
			// remark: don't change order. Order is used by onClick Listener
			menuList.add(new MenuListEntry(R.drawable.blank_line, pref
					.getText(T.MESSAGE_REMOVE_FROM_SDCARD)));
			menuList.add(new MenuListEntry(R.drawable.blank_line, pref.getText(T.RENAME)));
			menuList.add(new MenuListEntry(R.drawable.blank_line, pref.getText(T.MESSAGE_ADD_TO_QUICKLIST)));
			menuList.add(new MenuListEntry(R.drawable.blank_line, pref.getText(T.MESSAGE_ADD_TO_PLAYLIST)));
			MenuListAdapter adapter = new MenuListAdapter(this, menuList, true);
			new AlertDialog.Builder(this)
					.setTitle(pref.getText(T.ACTION))
					.setAdapter(adapter, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case 0:
								// The dialog theme is set before the builder creates the dialog
								// and reset right after show, the same as in the rename case.
								Helper.setDialogTheme(NameList.this);
								new AlertDialog.Builder(NameList.this)
										.setIcon(R.drawable.alert_dialog_icon)
										.setTitle(
												pref.getText(T.QUESTION_ENTRY_REMOVED))
										.setPositiveButton(
												pref.getText(T.OK),
												new DialogInterface.OnClickListener() {
													public void onClick(
															DialogInterface dialog,
															int whichButton) {
														dbAdapter = MediaDbAdapter
																.getInstance(NameList.this);
														// Deletes the media object captured at long-click
														// time, then refills the list so the row disappears.
														dbAdapter
																.deleteLocalMedia(media);
														Helper.showMessage(
																NameList.this,
																pref.getText(T.MESSAGE_ENTRY_REMOVED));
														fillList();
													}
												})
										.setNegativeButton(
												pref.getText(T.CANCEL),
												new DialogInterface.OnClickListener() {
													public void onClick(
															DialogInterface dialog,
															int whichButton) {
													}
												}).show();
								pref.resetTheme();
								break;
							case 1:
								// Reuses the new-folder layout as a single text field, relabelled
								// for a file name.
								LayoutInflater factory = LayoutInflater.from(NameList.this);
								final View textEntryView = factory.inflate(
										R.layout.fm_new_folder_alert, null);
								TextView title = (TextView)textEntryView.findViewById(R.id.fm_new_folder_view);
								title.setText(pref.getText(T.FILENAME));
								Helper.setDialogTheme(NameList.this);
								new AlertDialog.Builder(NameList.this)
										.setTitle(pref.getText(T.MESSAGE_RENAME_FILE))
										.setView(textEntryView)
										.setPositiveButton(
												pref.getText(T.OK),
												new DialogInterface.OnClickListener() {
													public void onClick(
															DialogInterface dialog,
															int whichButton) {
														EditText titleEdit = (EditText) textEntryView
																.findViewById(R.id.fm_new_folder_edit);
														// An empty entry only shows a hint and leaves the
														// media unchanged.
														if (titleEdit
																.getEditableText()
																.toString() == null
																|| titleEdit
																		.getEditableText()
																		.toString()
																		.length() == 0) {
															Helper.setDialogTheme(NameList.this);
															// Nothing is
															// entered
															new AlertDialog.Builder(
																	NameList.this)
																	.setMessage(
																			pref.getText(T.MESSAGE_FILL_TITLE_FIELD))
																	.setPositiveButton(
																			"OK",
																			null)
																	.show();
															pref.resetTheme();
														} else {
															dbAdapter = MediaDbAdapter
																	.getInstance(NameList.this);
															String name = titleEdit
																	.getEditableText()
																	.toString();
															// keep the old extension if none is entered
															if (name.indexOf('.') == -1)
															{
																// For example, url "/music/song.ogg" with the entry
																// "tune" gives "tune.ogg", and a url with no dot
																// gives "tune.mp3". An entry that already contains a
																// dot is kept as typed.
																String extension;
																if (media.getUrl().lastIndexOf('.') > -1)
																	extension = media.getUrl().substring(media.getUrl().lastIndexOf('.'));
																else
																	extension = ".mp3";
																name += extension;
															}
															// The object from mediaList is changed in place
															// before updateLocalMedia writes it. fillList then
															// reloads everything from the database.
															media.setName(name);
															// The new url keeps everything up to the last slash
															// of the media's url. For example,
															// "/a/b/x" with "new.ogg" gives "/a/b/new.ogg".
															if (media.getUrl().indexOf('/') > -1)
															{
																media.setUrl(media.getUrl().substring(0, media.getUrl().lastIndexOf('/') + 1) + name);
															}
															else
															{
																media.setUrl(name);
															}
															dbAdapter.updateLocalMedia(media);
															fillList();
														}
													}
												})
										.setNegativeButton(
												pref.getText(T.CANCEL),
												new DialogInterface.OnClickListener() {
													public void onClick(
															DialogInterface dialog,
															int whichButton) {
													}
												}).show();
								pref.resetTheme();
								break;
							case 2:
								try {
									PlaylistDbAdapter plAdapter = PlaylistDbAdapter
											.getInstance(NameList.this);
									// The quicklist is found by its playlist type, so the user
									// makes no choice. The media's current name and url are
									// stored.
									int playlistId = plAdapter
											.getPlaylistIdByType(Playlist.Type.C_QUICKLIST);
									plAdapter.insertPlaylistEntries(playlistId,
											media.getName(), media.getUrl());
									Helper
											.showMessage(
													NameList.this,
													pref.getText(T.MESSAGE_TO_QUICKLIST_ADDED));

								} catch (Exception ex) {

								}
								;
								break;
							case 3:
								try {
									PlaylistDbAdapter plAdapter = PlaylistDbAdapter
											.getInstance(NameList.this);
									// get list of all playlists
									Cursor playlistCursor = null;
									String[] playlistArray;
									try {
										// The names shown come from one query of the normal
										// playlists. The cursor is closed in finally, and the
										// catch around close also covers playlistCursor still
										// being null if getNormalPlaylists threw.
										playlistCursor = plAdapter
												.getNormalPlaylists();
										playlistArray = plAdapter
												.getPlaylistNameArray(
														playlistCursor, 1, pref
																.getTexte());
									} finally {
										try {
											playlistCursor.close();
										} catch (Exception e2) {
										}
									}
									ArrayList<MenuListEntry> menuList = new ArrayList<MenuListEntry>();
									// One dialog row is added per playlist name, in cursor order,
									// so a row's index matches its cursor row.
									for (int j = 0; j < playlistArray.length; j++) {
										MenuListEntry entry = new MenuListEntry(
												R.drawable.blank_line,
												playlistArray[j]);
										menuList.add(entry);
									}
									MenuListAdapter adapter = new MenuListAdapter(
											NameList.this, menuList, true);
									new AlertDialog.Builder(
											NameList.this)
											.setTitle(
													pref
															.getText(T.MESSAGE_ADD_TO_PLAYLIST))
											.setAdapter(
													adapter,
													new DialogInterface.OnClickListener() {
														public void onClick(
																DialogInterface dialog,
																int which) {
															try {
																PlaylistDbAdapter plAdapter = PlaylistDbAdapter
																		.getInstance(NameList.this);
																// get list of
																// all playlists
																Cursor playlistCursor = plAdapter
																		.getNormalPlaylists();
																// A fresh cursor starts before the first row, at -1,
																// so move(which + 1) lands on row which. For
																// example, the first name (which 0) selects row 0.
																// This needs the second query to return the
																// playlists in the same order as the first.
																playlistCursor
																		.move(which + 1);
																// Column 0 of the chosen row is passed as the
																// playlist id.
																plAdapter
																		.insertPlaylistEntries(
																				playlistCursor
																						.getInt(0),
																				media
																						.getName(),
																				media
																						.getUrl());
																playlistCursor
																		.close();
																Helper
																		.showMessage(
																				NameList.this,
																				pref
																						.getText(T.MESSAGE_TO_PLAYLIST_ADDED));
															} catch (Exception ex) {
																Log.e(
																		"error",
																		ex
																				.getMessage());
															}
														}
													}).show();

								} catch (Exception ex) {
									Log.e("error", ex.getMessage());
								}
								break;
							}
						}
					}).show();
		}
	}

	private void fillList() {
		dbAdapter = MediaDbAdapter.getInstance(this);
		MediaDbAdapter.SearchType st;
		// A non-null search type must equal the name of a SearchType constant, or valueOf throws
		// IllegalArgumentException.
		if (searchType == null)
			st = MediaDbAdapter.SearchType.FULLTEXT;
		else
			st = MediaDbAdapter.SearchType.valueOf(searchType);
		mediaList = dbAdapter.getNameList(folder, st, filter);
		// first entry opens the editing of all entries
		Media media = new Media();
		media.setId(999999);
		// Type 1000 is the value both click handlers test for. The entry is inserted after the
		// query, so it stays first after every refresh.
		media.setType(1000);
		media.setName("Edit all entries");
		mediaList.add(0, media);
		ListMediaAdapter listAdapter = new ListMediaAdapter(this, mediaList,
				false, null);
		// A new adapter is set each time, so the rows follow the new mediaList.
		setListAdapter(listAdapter);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Reloads after any launched activity returns, whatever the codes, so edits made in
		// NameSelectList or the player show up.
		fillList();
	}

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
}
