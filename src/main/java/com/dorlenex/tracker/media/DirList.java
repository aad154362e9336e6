/*
 * Lists media folders, files, stations or playlists next to an alphabetical index column. The
 * intent extras "filter", "searchresulttype" and "folderid" pick the query fillList runs through
 * MediaDbAdapter. Tapping an index row replaces the filter and reloads the list. SearchListAdapter
 * reports taps through the handler, which opens NameList for a folder or ObvizoPlayer for a file.
 * Returning from any started activity reloads the list.
 */
package com.dorlenex.tracker.media;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.ListView;
import android.widget.TextView;

import com.obvizo.library.i18n.Texte;
import com.dorlenex.tracker.R;
import com.dorlenex.tracker.entities.RadioMessage;
import com.dorlenex.tracker.entities.SearchResultType;
import com.dorlenex.tracker.helper.ActionHelper;
import com.dorlenex.tracker.helper.MenuHelper;
import com.dorlenex.tracker.media.db.MediaDbAdapter;
import com.dorlenex.tracker.media.entities.Folder;
import com.dorlenex.tracker.preferences.ObvizoPreferences;
import com.dorlenex.tracker.radio.player.adapter.IndexerListAdapter;
import com.dorlenex.tracker.radio.player.adapter.SearchListAdapter;

public class DirList extends ListActivity {
	private static final int ACTIVITY_START = 1;

	private Folder folder;
	private MediaDbAdapter dbAdapter;

	private ObvizoPreferences pref;

	private Texte t;
	private SearchResultType searchResultType = SearchResultType.MEDIA_FOLDER;
	private String listFilter = "";

	/**
	 * Passed to SearchListAdapter: a tapped folder opens the files under its path in NameList (its
	 * path with "/", so that a sibling folder whose name starts alike is left out), a tapped file
	 * plays the queued list.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The intent starts out aimed at the player; a folder message retargets it with
			// setClass.
			Intent i = new Intent(DirList.this, ObvizoPlayer.class);
			if (msg.what == RadioMessage.SHOW_MEDIALIST.ordinal()) {
				i.setClass(DirList.this, NameList.class);
				i.putExtra("filter", msg.getData().getString("filter") + "/");
				i.putExtra("searchtype", MediaDbAdapter.SearchType.STARTSWITH.toString());
				i.putExtra("folderid", folder.getId());
			} else if (msg.what == RadioMessage.PLAY_MEDIA.ordinal()) {
				i.putExtra("playernewstart", true);
			} else {
				// Message kinds other than the two handled here are ignored.
				return;
			}
			startActivityForResult(i, ACTIVITY_START);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		pref = ObvizoPreferences.getInstance(this);
		setContentView(R.layout.list_alpha_index);

		t = pref.getTexte();

		Intent intent = getIntent();

		// Stays null when the extra is absent, and is passed to the queries as it is.
		listFilter = intent.getStringExtra("filter");
		String resultString = intent.getStringExtra("searchresulttype");
		// valueOf throws for a name that is not a SearchResultType constant; without the extra,
		// MEDIA_FOLDER is kept.
		if (resultString != null)
			searchResultType = SearchResultType.valueOf(resultString);

		// Defaults to 0 when the caller sends no folder id.
		int folderId = intent.getIntExtra("folderid", 0);
		dbAdapter = MediaDbAdapter.getInstance(this);
		folder = dbAdapter.getLocalFolder(folderId);

		IndexerListAdapter indexerAdapter = new IndexerListAdapter(this,
				dbAdapter.getAlphaIndexList(folder));

		fillList();
		ListView listView = (ListView) findViewById(R.id.indexer);

		listView.setAdapter(indexerAdapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) {
				TextView text1 = (TextView) v.findViewById(R.id.text1);
				if (text1 != null && text1.getText() != null) {
					// The tapped index label becomes the whole filter, replacing any filter that
					// came in the intent.
					listFilter = text1.getText().toString();
					fillList();
				}
			}
		});

		Gallery gallery = (Gallery) findViewById(R.id.gallery_footer);

		// The footer gallery is set up with the last-radio entry type and HOME selected.
		MenuHelper menuHelper = new MenuHelper(this, MenuHelper.EntryType.LASTRADIO);
		menuHelper.initGallery(gallery, MenuHelper.MenuEntries.HOME);

	}

	private void fillList() {
		MediaDbAdapter mediaDb = MediaDbAdapter.getInstance(this);
		SearchListAdapter listAdapter = null;

		// Each case pairs the result type with one MediaDbAdapter query. Any other type leaves the
		// adapter null, which clears the list.
		switch (searchResultType) {
		case ALL:
			listAdapter = new SearchListAdapter(this, mediaDb.getDirNameStationPlayList(listFilter, t), pref,
					listFilter, handler);
			break;
		case MEDIA:
			listAdapter = new SearchListAdapter(this, mediaDb.getDirNameList(listFilter, t), pref,
					listFilter, handler);
			break;
		case MEDIA_FOLDER:
			listAdapter = new SearchListAdapter(this, mediaDb.getDirList(folder, listFilter), pref,
					listFilter, handler);
			break;
		case RADIO:
			listAdapter = new SearchListAdapter(this, mediaDb.getStationList(listFilter, t), pref,
					listFilter, handler);
			break;
		case PLAYLIST:
			listAdapter =new SearchListAdapter(this, mediaDb.getPlaylistList(listFilter, t), pref,
					listFilter, handler);
			break;
		default:
			break;
		}
		setListAdapter(listAdapter);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Reloads whatever the result code is, so changes made in NameList or the player show up.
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
