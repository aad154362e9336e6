/*
 * Builds a search screen with a side index (the digit 0, then a to z) and a main list. Depending
 * on the fragment's arguments, the main list shows media from the radio folder, FM stations or
 * name search results. onCreateView reads the arguments, wires the index so a tapped letter
 * reloads the station list, fills the main list once, then registers a handler with the host
 * activity so later filter messages refill it. fillList and fillStationlist query database
 * adapters and install a fresh list adapter each time, while mHandler applies delayed scroll
 * positions and station-list updates. Tapping a row of the station list queues that station as the
 * current radio playlist and asks the activity to play it.
 */
package com.dorlenex.tracker.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListFragment;
import com.obvizo.library.i18n.T;
import com.dorlenex.tracker.R;
import com.dorlenex.tracker.entities.RadioMessage;
import com.dorlenex.tracker.entities.SearchResultType;
import com.dorlenex.tracker.fm.adapter.FMListAdapter;
import com.dorlenex.tracker.fm.adapter.FMPlaylistEntryListAdapter;
import com.dorlenex.tracker.fm.db.FmDbAdapter;
import com.dorlenex.tracker.fm.db.FmPlaylistDbAdapter;
import com.dorlenex.tracker.fm.db.TimestampDbAdapter;
import com.dorlenex.tracker.fm.entities.Country;
import com.dorlenex.tracker.fm.entities.FMPlaylistEntry;
import com.dorlenex.tracker.fm.entities.FMStation;
import com.dorlenex.tracker.fm.entities.Timestamp;
import com.dorlenex.tracker.helper.Helper;
import com.dorlenex.tracker.media.adapter.ListMediaAdapter;
import com.dorlenex.tracker.media.db.FolderDbAdapter;
import com.dorlenex.tracker.media.db.MediaDbAdapter;
import com.dorlenex.tracker.media.db.MediaDbAdapter.SearchType;
import com.dorlenex.tracker.media.db.PlaylistDbAdapter;
import com.dorlenex.tracker.media.db.PlaylistDbAdapter.CurrentPlaylistType;
import com.dorlenex.tracker.media.entities.Folder;
import com.dorlenex.tracker.media.entities.Media;
import com.dorlenex.tracker.media.entities.MediaEntryView.MediaEntry;
import com.dorlenex.tracker.media.entities.MediaEntryView.MediaEntry.EntryTyp;
import com.dorlenex.tracker.preferences.ObvizoPreferences;
import com.dorlenex.tracker.preferences.ReleaseNotes;
import com.dorlenex.tracker.radio.player.adapter.IndexerListAdapter;
import com.dorlenex.tracker.radio.player.adapter.SearchListAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SearchListFragment extends SherlockListFragment {
	/**
	 * Codes for the what field of messages; UPDATE_LIST, UPDATE_TASK, RELEASE_NOTES and
	 * SET_POSITION each have a case in mHandler.
	 */
	private static final int ACTIVITY_START = 1;
	private static final int UPDATE_LIST = 2;
	private static final int UPDATE_TASK = 3;
	private static final int RELEASE_NOTES = 4;
	private static final int SET_POSITION = 5;
	private ObvizoPreferences pref;
	private ProgressDialog pd;
	private ListView listView;
	/**
	 * True while fillList runs; listHandler drops filter messages that arrive during that time.
	 */
	private boolean activeSearch = false;
	/**
	 * When true, no MORE row is appended and the list is scrolled to index 9; every filter message
	 * from the activity resets it to false.
	 */
	private boolean showAll = false;

	private String filter;
	private String mediaUrl;
	private boolean onlyMedia = false;

	/**
	 * Stores the values under the keys that onCreateView reads back, so the values survive when
	 * Android recreates the fragment from its arguments.
	 */
	public static SearchListFragment newInstance(String filter,
			String mediaurl, boolean onlyMedia, boolean showAll) {
		SearchListFragment f = new SearchListFragment();

		Bundle args = new Bundle();
		args.putString("filter", filter);
		args.putString("mediaurl", mediaurl);
		args.putBoolean("onlymedia", onlyMedia);
		args.putBoolean("showall", showAll);
		f.setArguments(args);

		return f;
	}

	/**
	 * Read only by InsertTask, where it chooses between opening release notes and restarting.
	 */
	boolean firstVersionCall = false;

	private SearchListAdapter listAdapter = null;

	private HomeActivity activity;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Helper.trace(getActivity(), "on create searchlistfragment");
		pref = ObvizoPreferences.getInstance(getActivity());
		// The host must be a HomeActivity, whose getHandler and setListHandler are used
		// throughout.
		activity = (HomeActivity) getActivity();
		Helper.trace(activity, "after pref");

		// Requires arguments, so the fragment must be created through newInstance.
		filter = (String) getArguments().get("filter");
		mediaUrl = (String) getArguments().get("mediaurl");
		onlyMedia = getArguments().getBoolean("onlymedia", false);
		showAll = getArguments().getBoolean("showall", false);

		// Inflate the layout for this fragment
		View v = inflater.inflate(R.layout.fragment_searchlist, container,
				false);

		// Cleared so a tap from an earlier view cannot suppress the next ListUpdateTask update.
		isIndexedClicked = false;

		Helper.trace(activity, "after rotateCountry");
		// 27 index entries: '0' first, then a to z.
		List<Character> charList = Arrays.asList('0', 'a', 'b', 'c', 'd', 'e',
				'f', 'g', 'h', 'i', 'j', 'k', 'l', 'm', 'n', 'o', 'p', 'q',
				'r', 's', 't', 'u', 'v', 'w', 'x', 'y', 'z');
		IndexerListAdapter indexerAdapter = new IndexerListAdapter(activity,
				charList);

		Helper.trace(activity, "after get alpha db");

		listView = (ListView) v.findViewById(R.id.indexer);
		listView.setAdapter(indexerAdapter);
		listView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> a, View v, int i, long l) {

				TextView text1 = (TextView) v.findViewById(R.id.text1);
				// The tapped row's text becomes the filter; tapping "c", for example, loads
				// stations whose names start with c.
				if (text1 != null && text1.getText() != null) {

					// Tells a pending ListUpdateTask to skip its UPDATE_LIST, so the station list
					// for the tapped letter is not replaced.
					isIndexedClicked = true;
					filter = text1.getText().toString();

					fillStationlist(false, filter);
					getListView().setFastScrollEnabled(true);
				}
			}
		});

		Helper.trace(activity, "before fillist");
		TextView emptyText = (TextView) v.findViewById(android.R.id.empty);
		// Both branches show the same empty-list hint; only the result type differs.
		if (onlyMedia) {
			emptyText.setText(pref.getText(T.HINT_MEDIA_EMPTYLIST));
			fillList(filter, SearchResultType.MEDIA);
		} else {
			emptyText.setText(pref.getText(T.HINT_MEDIA_EMPTYLIST));
			fillList(filter, SearchResultType.ALL);
		}

		// After this, the activity can push new filters through the registered handler.
		setHandler();
		super.onCreate(savedInstanceState);
		return v;
	}

	private boolean isIndexedClicked;

	private List<FMStation> stationlist;

	private Country rotateCountry = Country.OTH;

	/**
	 * Loads stations by the filter's first letter. With no filter, it loads stations starting with
	 * "a" while rotateCountry is OTH (its initial value), and otherwise stations of that country.
	 * It then installs the rows as a SearchListAdapter. The stations are also kept in stationlist,
	 * which onListItemClick and UPDATE_LIST read.
	 */
	private void fillStationlist(boolean cacheOnly, String filter) {
		FmDbAdapter dbFm = FmDbAdapter.getInstance(activity);
		dbFm.initObvizoFM(pref.getObvizoHome());

		List<MediaEntry> mediaList = null;

		if (filter != null && filter.length() > 0) {
			stationlist = dbFm
					.getFMStationList(SearchType.FIRSTLETTER, filter);
		} else {
			if (rotateCountry == Country.OTH)
				stationlist = dbFm.getFMStationList(SearchType.FIRSTLETTER, "a");
			else
				stationlist = dbFm.getFMStationListByCountry(
						pref.getObvizoHome(), rotateCountry, false);
		}
		mediaList = new ArrayList<MediaEntry>();
		MediaEntry media = null;
		String text;
		for (FMStation station : stationlist) {
			media = new MediaEntry();
			media.setEntryTyp(EntryTyp.STATION);
			media.setCountry(station.getCountry());
			media.setId(station.getId());

			// Row text is HTML; name "Radio X" with description "Pop" gives "<b>Radio
			// X</b><br/>Pop", and a null or empty description leaves only the bold name.
			text = "<b>" + station.getName() + "</b>";
			if (station.getDescription() != null
					&& station.getDescription().length() > 0) {
				text += "<br/>" + station.getDescription();
			}
			media.setText(text);
			mediaList.add(media);
		}

		SearchListAdapter listAdapter = new SearchListAdapter(activity,
				mediaList, pref, filter, activity.getHandler());
		// This adapter is not an FMListAdapter, so onListItemClick passes clicks to the row views
		// instead of indexing stationlist.
		setListAdapter(listAdapter);

	}

	private void fillList(final String filter, SearchResultType resultType) {
		activeSearch = true;

		MediaDbAdapter mediaDb = MediaDbAdapter.getInstance(activity);
		FolderDbAdapter folderDb;
		Folder folder;
		List<Media> mediaList;
		switch (resultType) {
		case MEDIA:
			// The letter index is hidden in media mode because it only drives the station list.
			listView.setVisibility(View.GONE);
			folderDb = FolderDbAdapter.getInstance(activity);
			folder = folderDb.getLocalFolder(folderDb.getRadioFolderId(activity));
			// Lists media in the radio folder whose names start with "<Home>".
			mediaList = mediaDb.getNameList(folder, SearchType.STARTSWITH, "<Home>");

			ListMediaAdapter listMediaAdapter = new ListMediaAdapter(activity,
					mediaList, false, activity.getHandler());

			// The loop has no break, so the last matching row wins; if rows 2 and 5 both match
			// mediaUrl, position becomes 5. A result of 0 (no match or first row) sends no
			// message, since the list already starts at the top.
			int position = 0;
			if (mediaUrl != null && mediaUrl.length() > 0) {
				int counter = 0;
				for (Media media : mediaList) {
					if (media.getUrl().startsWith(mediaUrl)) {
						position = counter;
					}

					counter++;
				}
				if (position > 0) {
					Message msg = new Message();
					Bundle data = new Bundle();
					data.putInt("position", position);
					msg.setData(data);
					msg.what = SET_POSITION;
					// Delayed by 500 ms so that the adapter set below is in place before
					// setSelection runs.
					mHandler.sendMessageDelayed(msg, 500);
				}
			}
			setListAdapter(listMediaAdapter);

			break;
		case ALL:

			Helper.trace(activity, "before dbcall");
			listView.setVisibility(View.VISIBLE);
			List<MediaEntry> entryList = new ArrayList<MediaEntry>();

			boolean isRecentList = false;
			// A non-empty filter searches by name; an empty filter shows recently played stations
			// if there are any, otherwise names starting with "a".
			if (filter != null && filter.length() != 0)
				entryList = mediaDb.getNameStation(filter, pref.getTexte(),
						showAll);
			else {

				FmPlaylistDbAdapter playDb = FmPlaylistDbAdapter
						.getInstance(activity);
				ArrayList<FMPlaylistEntry> recent = playDb.getRecentPlayed();
				// The recent list gets its own adapter and skips both the MORE row and the scroll.
				if (recent.size() > 0) {
					isRecentList = true;
					FMPlaylistEntryListAdapter playlistAdapter = new FMPlaylistEntryListAdapter(
							activity, recent, activity.getHandler());
					setListAdapter(playlistAdapter);
				} else
					entryList = mediaDb.getNameStation("a", pref.getTexte(),
							showAll);
			}
			if (!isRecentList) {
				// With more than nine results and showAll off, a localized MORE row is appended;
				// 12 results become 13 rows, with MORE last.
				if (entryList.size() > 9 && !showAll) {
					MediaEntry media = new MediaEntry();
					media.setEntryTyp(EntryTyp.MORE);
					media.setText(pref.getText(T.MORE));
					entryList.add(media);
				}

				listAdapter = new SearchListAdapter(activity, entryList, pref,
						filter, activity.getHandler());
				setListAdapter(listAdapter);

				// In show-all mode, the list is scrolled to index 9, the tenth row.
				if (showAll) {
					Message msg = new Message();
					Bundle data = new Bundle();
					data.putInt("position", 9);
					msg.setData(data);
					msg.what = SET_POSITION;
					mHandler.sendMessageDelayed(msg, 500);
				}

			}

			Helper.trace(activity, "before listadapter");
			Helper.trace(activity, "after set");
			break;
		default:
			break;
		}

		// Closed once after every branch, including the default.
		mediaDb.close();

		Helper.trace(activity, "on finish fill list");
		// Cleared so listHandler accepts the next filter message.
		activeSearch = false;
	}

	@Override
	public void onListItemClick(ListView l, View v, final int position, long id) {
		// Only the station list's rows index stationlist; the other lists' rows (search, recently
		// played, media) take the click with their own listener, as on a tap.
		if (!(getListAdapter() instanceof FMListAdapter)) {
			v.performClick();
			return;
		}
		ArrayList<String> selectedUrlList = new ArrayList<String>();

		// If FM playback is marked as running, both FM and media stop flags are set and persisted
		// before the new station is queued.
		TimestampDbAdapter db = TimestampDbAdapter.getInstance(activity);
		Timestamp timestamp = db.getTimestamp();

		if (timestamp.isFmrunning()) {

			timestamp.setFmstop(true);
			timestamp.setMediastop(true);
			db.persistTimestamp(timestamp);
		}

		// The position maps straight into stationlist, because UPDATE_LIST builds the
		// FMListAdapter from that same list.
		FMStation station = stationlist.get(position);

		selectedUrlList.add(station.getDecrUrl());

		PlaylistDbAdapter playlistAdapter = PlaylistDbAdapter
				.getInstance(activity);
		// Replaces the radio playlist with this single URL and starts at index 0.
		playlistAdapter.insertCurrentPlaylist(CurrentPlaylistType.RADIO,
				selectedUrlList, 0);
		Message msg = new Message();
		Bundle data = new Bundle();
		data.putBoolean("newstart", true);
		msg.setData(data);
		Helper.showNotification(activity);
		// The activity's handler receives PLAY_RADIO, by ordinal, with newstart set to true.
		msg.what = RadioMessage.PLAY_RADIO.ordinal();
		activity.getHandler().sendMessage(msg);
	}

	/**
	 * Refills the list from the "filter" value in each message, resetting showAll so the results
	 * come back in short form with a possible MORE row.
	 */
	private void setHandler() {
		Handler listHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				final String filter = msg.getData().getString("filter");
				showAll = false;
				if (!activeSearch) {
					if (onlyMedia)
						fillList(filter, SearchResultType.MEDIA);
					else {
						Helper.trace(activity, "handler before fillist");
						fillList(filter, SearchResultType.ALL);
					}
				}
			}
		};
		activity.setListHandler(listHandler);
	}

	/**
	 * Field-initialized, so it is bound to the looper of the thread that constructs the fragment.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {

			case RELEASE_NOTES:
				Intent i = new Intent(activity, ReleaseNotes.class);
				i.putExtra("maincall", true);
				startActivity(i);
				break;
			case UPDATE_LIST:
				FMListAdapter stationAdapter = new FMListAdapter(activity,
						stationlist, rotateCountry, activity.getLayoutInflater());
				setListAdapter(stationAdapter);
				break;

			case UPDATE_TASK:
				// Starts a background reload of the unfiltered station list.
				new ListUpdateTask(activity).execute();
				break;
			case SET_POSITION:
				int position = msg.getData().getInt("position", 0);
				// Exceptions from setSelection are logged rather than thrown, so a late position
				// message cannot end the screen.
				try {
					setSelection(position);
				} catch (Exception e) {
					Log.e("error", "Fehler", e);
				}
				break;
			default:
				super.handleMessage(msg);
			}
		}

	};

	/**
	 * Reloads the unfiltered station list and, unless a letter was tapped since the last run,
	 * posts UPDATE_LIST to show it with FMListAdapter. One tap suppresses exactly one update,
	 * because the flag is cleared here.
	 */
	private class ListUpdateTask extends AsyncTask {

		public ListUpdateTask(Context context) {

		}

		@Override
		protected Object doInBackground(Object... params) {
			fillStationlist(false, null);
			if (isIndexedClicked)
				isIndexedClicked = false;
			else {
				// An empty result posts nothing and leaves the current adapter in place.
				if (stationlist.size() > 0) {
					mHandler.sendEmptyMessage(UPDATE_LIST);
				}
			}
			return null;
		}

	}

	/**
	 * Initializes the FM database and dismisses the progress dialog. On a first version call it
	 * then shows release notes; otherwise it starts the intent and finishes the host activity.
	 */
	private class InsertTask extends AsyncTask {
		@Override
		protected Object doInBackground(Object... params) {
			FmDbAdapter fmAdapter = FmDbAdapter.getInstance(activity);
			fmAdapter.initObvizoFM(pref.getObvizoHome());

			pd.dismiss();

			if (firstVersionCall)
				mHandler.sendEmptyMessage(RELEASE_NOTES);
			else {
				Intent i = new Intent(activity, SearchListFragment.class);
				i.putExtra("maincall", true);
				startActivity(i);

				activity.finish();
			}

			return null;
		}
	}
}
