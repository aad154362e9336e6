/*
 * Lists media folders, radio stations and playlists that match the text typed in a search field.
 * Typing in the auto-complete field, pressing the search button or the keyboard's Done key all
 * post the cleaned text to a handler. The handler stores it in listFilter and rebuilds the list
 * adapter in fillList, which picks its query from searchResultType. Taps in the list go through
 * listHandler to the player or to HomeActivity, and returning from those screens refills the list
 * with the last filter. Subclasses can preset pref and the layout, the menu entry, the result type
 * and isFMInsert before onCreate runs.
 */
package com.dorlenex.tracker;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.FilterQueryProvider;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.TextView;

import com.obvizo.library.i18n.T;
import com.obvizo.library.i18n.Texte;
import com.dorlenex.tracker.entities.RadioMessage;
import com.dorlenex.tracker.entities.SearchResultType;
import com.dorlenex.tracker.fm.entities.FMStation;
import com.dorlenex.tracker.helper.ActionHelper;
import com.dorlenex.tracker.helper.MenuHelper;
import com.dorlenex.tracker.helper.TraceTime;
import com.dorlenex.tracker.media.ObvizoPlayer;
import com.dorlenex.tracker.media.db.MediaDbAdapter;
import com.dorlenex.tracker.preferences.ObvizoPreferences;
import com.dorlenex.tracker.radio.player.adapter.AutoCompleteAdapter;
import com.dorlenex.tracker.radio.player.adapter.SearchListAdapter;
import com.dorlenex.tracker.ui.HomeActivity;

import java.util.List;

public class SearchList extends ListActivity {

	private static final int ACTIVITY_START = 1;
	/**
	 * Message code that only refills the list.
	 */
	private static final int UPDATE_ONLY = 1;
	/**
	 * Message code that refills the list and also hides the keyboard and the suggestion dropdown.
	 */
	private static final int UPDATE_AND_HIDE = 2;

	private TextView directory;
	private ImageButton buttonClear;
	private ImageButton buttonSearch;
	private Texte t;
	private EditText titleEdit;
	private AutoCompleteTextView searchText;
	protected ObvizoPreferences pref;
	/**
	 * Chooses the footer gallery entry and which "last" entry type MenuHelper uses. Subclasses
	 * overwrite it before onCreate.
	 */
	protected MenuHelper.MenuEntries selectedMenuEntry = MenuHelper.MenuEntries.HOME;
	/**
	 * Chooses which MediaDbAdapter query fillList runs. ALL combines folders, stations and
	 * playlists.
	 */
	protected SearchResultType searchResultType = SearchResultType.ALL;
	private MediaDbAdapter dbAdapter;
	private List<FMStation> stationlist;
	private String rotateCountry = "USA";
	/**
	 * The last filter applied. It starts as "", so the list stays empty until a search is made.
	 */
	private String listFilter = "";
	/**
	 * When true, onCreate skips the footer gallery.
	 */
	protected boolean isFMInsert = false;
	protected TraceTime trace = new TraceTime();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		trace.log("start on Create");
		// The subclasses set both before super.onCreate; started on its own, this screen does.
		if (pref == null) {
			pref = ObvizoPreferences.getInstance(this);
			setContentView(R.layout.main);
		}
		t = pref.getTexte();

		buttonClear = (ImageButton) findViewById(R.id.buttonClear);
		buttonClear.setVisibility(View.VISIBLE);
		buttonClear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				searchText.setText("");
			}
		});

		searchText = (AutoCompleteTextView) findViewById(R.id.searchtext);
		searchText.setHint(t.get(T.HINT_MEDIA_SEARCHTEXT));

		if (listFilter != null && listFilter.length() > 0) {
			searchText.setText(listFilter);
		}
		AutoCompleteAdapter completeAdapter = new AutoCompleteAdapter(
				SearchList.this);
		// Auto-complete filtering calls runQuery off the UI thread, so the list is not touched
		// here. The cleaned text is posted to the handler, which runs fillList on the main thread.
		// Returning null gives the auto-complete no cursor of its own.
		completeAdapter.setFilterQueryProvider(new FilterQueryProvider() {

			@Override
			public Cursor runQuery(CharSequence constraint) {
				if (constraint != null) {
					Message message = new Message();
					Bundle bundle = new Bundle();
					// Dots are turned into '!' and then every '!' is removed, so both characters
					// are dropped: "a.b!c" becomes "a!b!c" and then "abc".
					bundle.putString("filter",
							String.valueOf(constraint).replace('.', '!')
									.replaceAll("!", ""));
					message.setData(bundle);
					message.what = UPDATE_ONLY;
					SearchList.this.handler.sendMessage(message);
				}
				return null;
			}
		});
		searchText.setAdapter(completeAdapter);
		searchText
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event) {
						if (actionId == EditorInfo.IME_ACTION_DONE) {
							buttonSearch.performClick();
						}
						// Returning false leaves the Done action to its default handling as well.
						return false;
					}
				});

		searchText
				.setOnFocusChangeListener(new View.OnFocusChangeListener() {
					public void onFocusChange(View view, boolean hasFocus) {
						// The clear button is shown only while the search field has focus.
						if (hasFocus) {
							buttonClear.setVisibility(View.VISIBLE);
						} else {
							buttonClear.setVisibility(View.GONE);
						}
					}
				});

		// LASTRADIO is the default. Only MEDIA switches to LASTMEDIA, and RADIO, HOME and any
		// other entry keep LASTRADIO.
		MenuHelper.EntryType entryType = MenuHelper.EntryType.LASTRADIO;
		switch (selectedMenuEntry) {
		case MEDIA:
			entryType = MenuHelper.EntryType.LASTMEDIA;
			break;
		case RADIO:
			entryType = MenuHelper.EntryType.LASTRADIO;
		}
		if (!isFMInsert) {
			Gallery gallery = (Gallery) findViewById(R.id.gallery_footer);
			trace.log("before gallery");
			MenuHelper menuHelper = new MenuHelper(this, entryType);
			menuHelper.initGallery(gallery, selectedMenuEntry);
			trace.log("after gallery");
		}

		buttonSearch = (ImageButton) findViewById(R.id.buttonSearch);
		buttonSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Hide Keyboard
				InputMethodManager imm = (InputMethodManager) view.getContext()
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				if (imm != null) {
					imm.hideSoftInputFromWindow(getWindow().getDecorView()
							.getWindowToken(), 0);
				}

				// An empty field sends nothing, so the list keeps the result of the previous
				// search.
				if (searchText.getText() != null && searchText.length() > 0) {
					Message message = new Message();
					Bundle bundle = new Bundle();
					bundle.putString(
							"filter",
							String.valueOf(searchText.getText())
									.replace('.', '!').replaceAll("!", ""));
					message.setData(bundle);
					message.what = UPDATE_ONLY;
					handler.sendMessage(message);

				}
			}
		});

		// Hiding the keyboard and closing any dropdown at the end of onCreate makes the screen
		// open without the input overlay.
		getListView().setClickable(true);
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			imm.hideSoftInputFromWindow(getWindow().getDecorView()
					.getWindowToken(), 0);
		}
		searchText.dismissDropDown();
		trace.log("end searchlist on  Create");
	}

	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// Keeping the filter in the field lets onActivityResult rebuild the list with the same
			// search later.
			listFilter = msg.getData().getString("filter");
			fillList();
			if (msg.what == UPDATE_AND_HIDE) {
				InputMethodManager imm = (InputMethodManager) SearchList.this
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				if (imm != null) {
					imm.hideSoftInputFromWindow(getWindow().getDecorView()
							.getWindowToken(), 0);
				}
				searchText.dismissDropDown();
			}
			super.handleMessage(msg);
		};
	};

	/**
	 * Passed to SearchListAdapter: a tapped file plays the queued list in the player, anything else
	 * (a queued station, a folder, more stations, a preset saved) goes on at the home screen.
	 */
	private Handler listHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Intent i = new Intent(SearchList.this, HomeActivity.class);
			// The sender must put RadioMessage.PLAY_MEDIA's ordinal in msg.what. Any other code
			// opens HomeActivity.
			if (msg.what == RadioMessage.PLAY_MEDIA.ordinal()) {
				i.setClass(SearchList.this, ObvizoPlayer.class);
				i.putExtra("playernewstart", true);
			}
			// Started for result with ACTIVITY_START so the list is refilled when the user comes
			// back.
			startActivityForResult(i, ACTIVITY_START);
		}
	};

	private void fillList() {

		// This local variable shadows the dbAdapter field of the same name. A new adapter is built
		// on each call from MediaDbAdapter's singleton.
		MediaDbAdapter dbAdapter = MediaDbAdapter.getInstance(this);
		SearchListAdapter adapter = null;
		// With a searchResultType that has no case here, adapter stays null and the list is
		// cleared.
		switch (searchResultType) {
		case ALL:
			adapter = new SearchListAdapter(this,
					dbAdapter.getDirNameStationPlayList(listFilter, t), pref,
					listFilter, listHandler);
			break;
		case MEDIA:
			adapter = new SearchListAdapter(this,
					dbAdapter.getDirNameList(listFilter, t), pref, listFilter, listHandler);
			break;
		case RADIO:
			adapter = new SearchListAdapter(this,
					dbAdapter.getStationList(listFilter, t), pref, listFilter, listHandler);
			break;
		case PLAYLIST:
			adapter = new SearchListAdapter(this,
					dbAdapter.getPlaylistList(listFilter, t), pref, listFilter, listHandler);
			break;
		}
		setListAdapter(adapter);

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Refills on every returning activity, whatever the request or result code, so changes
		// made elsewhere appear with the current filter.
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
