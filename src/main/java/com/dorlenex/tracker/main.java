/*
 * Start screen for the station list. onCreate sends the user to the update, low-space or first-run
 * screens when preferences call for them; otherwise it either refreshes the fm database under a
 * progress dialog through InsertTask, or builds an alphabet index and a station list from
 * FmDbAdapter. Lists are read by loadStationlist, on the UI thread or inside ListUpdateTask, and
 * shown through mHandler's UPDATE_LIST message, which wraps the stationlist field in a new
 * FMListAdapter. Tapping a station stores its url as a one-entry radio playlist.
 */
package com.dorlenex.tracker;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obvizo.library.i18n.T;
import com.dorlenex.tracker.entities.SearchResultType;
import com.dorlenex.tracker.fm.FMSelectList;
import com.dorlenex.tracker.fm.adapter.FMListAdapter;
import com.dorlenex.tracker.fm.db.FmDbAdapter;
import com.dorlenex.tracker.fm.entities.Country;
import com.dorlenex.tracker.fm.entities.FMStation;
import com.dorlenex.tracker.helper.ActionHelper;
import com.dorlenex.tracker.helper.Helper;
import com.dorlenex.tracker.helper.MenuHelper;
import com.dorlenex.tracker.media.db.MediaDbAdapter;
import com.dorlenex.tracker.media.db.PlaylistDbAdapter;
import com.dorlenex.tracker.preferences.ObvizoPreferences;
import com.dorlenex.tracker.preferences.ObvizoUpdate;
import com.dorlenex.tracker.preferences.Language;
import com.dorlenex.tracker.preferences.ReleaseNotes;
import com.dorlenex.tracker.radio.player.adapter.IndexerListAdapter;
import com.dorlenex.tracker.timestamp.db.TimestampDbAdapter;

import java.util.ArrayList;
import java.util.List;

public class main extends SearchList {

  /**
   * Backs the current FMListAdapter; onListItemClick indexes it by row position, so it must change
   * together with the adapter.
   */
  private List<FMStation> stationlist;
  private ProgressDialog pd;
  /**
   * Set when an index letter is tapped; ListUpdateTask then drops its result so a background
   * reload does not overwrite the filtered list.
   */
  private boolean isIndexedClicked;
  private String filter;
  private static final int ACTIVITY_START = 1;
  private static final int UPDATE_LIST = 2;
  private static final int UPDATE_TASK = 3;
  private static final int RELEASE_NOTES = 4;
  /**
   * True on the first launch of this version as reported by TimestampDbAdapter; InsertTask then
   * opens the release notes instead of relaunching this activity.
   */
  boolean firstVersionCall = false;
  /**
   * Country whose stations are listed; OTH selects the related-last query in loadStationlist.
   */
  private Country rotateCountry = Country.OTH;

  /**
   * Runs on the UI thread: UPDATE_TASK starts a background reload, UPDATE_LIST shows whatever
   * stationlist holds, RELEASE_NOTES opens ReleaseNotes marked as called from here.
   */
  private Handler mHandler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      switch (msg.what) {
        case UPDATE_LIST:
          FMListAdapter stationAdapter = new FMListAdapter(main.this, stationlist,
              rotateCountry, getLayoutInflater());
          setListAdapter(stationAdapter);
          break;
        case UPDATE_TASK:
          trace.log("start mhandler");
          new ListUpdateTask(main.this).execute();
          break;
        case RELEASE_NOTES:
          Intent i = new Intent(main.this, ReleaseNotes.class);
          i.putExtra("maincall", true);
          startActivity(i);
          break;
        default:
          super.handleMessage(msg);
          break;
      }
    }
  };


  /** Called when the activity is first created. */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    pref = ObvizoPreferences.getInstance(this);
    setContentView(R.layout.main);
    isIndexedClicked = false;
    rotateCountry = pref.getRotateCountry();
    // The checks run in order, so a pending update wins over low space and first run; each
    // redirect still calls super.onCreate before finishing.
    if (pref.isUpdate()) {
      super.onCreate(savedInstanceState);
      Intent i = new Intent(main.this, ObvizoUpdate.class);
      startActivity(i);
      this.finish();
    }
    else if (!pref.hasEnoughSpace()) {
      super.onCreate(savedInstanceState);
      Intent i = new Intent(main.this, NotEnoughSpace.class);
      startActivity(i);
      this.finish();
    }
    else if (pref.isFirstRun()) {
      // show first run screen
      super.onCreate(savedInstanceState);
      Intent i = new Intent(main.this, Language.class);
      i.putExtra("firstrun", true);
      startActivity(i);
      this.finish();
    }
    else {
      TimestampDbAdapter tsdb = TimestampDbAdapter.getInstance(this);

      firstVersionCall = tsdb.firstVersionCall(ObvizoPreferences.getVersion());
      if (firstVersionCall) {
        // refresh the fm database on the first start of this version
        super.onCreate(savedInstanceState);
        new InsertTask().execute();
        Helper.setDialogTheme(main.this);
        pd =
            ProgressDialog.show(main.this, pref.getText(T.MESSAGE_PLEASE_WAIT),
                pref.getText(T.MESSAGE_REFRESH_FM), true, false);
        pref.resetTheme();
      }
      else {
        trace.log("before indexer");
        selectedMenuEntry = MenuHelper.MenuEntries.HOME;
        searchResultType = SearchResultType.ALL;
        // check whether the fm database needs an insert
        FmDbAdapter fmAdapter = FmDbAdapter.getInstance(this);
        isFMInsert = fmAdapter.isInsert(false);
        IndexerListAdapter indexerAdapter =
            new IndexerListAdapter(this, fmAdapter.getAlphaIndexList());
        // Only the index list is needed here; loadStationlist and InsertTask each get and close
        // the adapter again on their own.
        fmAdapter.close();

        ListView listView = (ListView) findViewById(R.id.indexer);
        listView.setAdapter(indexerAdapter);

        // Tapping a letter swaps the search header for the stations header and lists only stations
        // starting with it, e.g. tapping "B" passes filter "B" to loadStationlist.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
          public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            RelativeLayout r =
                (RelativeLayout) main.this.findViewById(R.id.layout_header_search);
            r.setVisibility(View.GONE);
            r = (RelativeLayout) main.this.findViewById(R.id.layout_header_stations);
            r.setVisibility(View.VISIBLE);
            TextView t = (TextView) view.findViewById(R.id.text1);
            if (t != null && t.getText() != null) {
              isIndexedClicked = true;
              filter = t.getText().toString();
              main.this.setListAdapter(fillStationlist(false, filter));
              main.this.getListView().setFastScrollEnabled(true);
            }
          }
        });

        Button buttonCountry = (Button) findViewById(R.id.button_country);
        buttonCountry.setText(pref.getText(T.COUNTRIES));
        buttonCountry.setOnClickListener(new View.OnClickListener() {

          @Override
          public void onClick(View v) {
            Intent i = new Intent(main.this, FMSelectList.class);
            startActivityForResult(i, ACTIVITY_START);
          }
        });

        trace.log("before empty adapter");
        // An empty FMListAdapter is set first so the list view has an adapter before any query
        // runs.
        stationlist = new ArrayList<FMStation>();
        FMListAdapter stationAdapter =
            new FMListAdapter(this, stationlist, rotateCountry, getLayoutInflater());
        setListAdapter(stationAdapter);

        trace.log("before update task");
        if (isFMInsert) {
          new InsertTask().execute();
          Helper.setDialogTheme(main.this);
          // pd is assigned after execute(), yet InsertTask.onPostExecute can dismiss it because
          // that callback runs on the UI thread only after onCreate has returned.
          pd =
              ProgressDialog.show(main.this, pref.getText(T.MESSAGE_PLEASE_WAIT),
                  pref.getTexte().get(T.MESSAGE_UPDATE_FM), true, false);
          pref.resetTheme();
          super.onCreate(savedInstanceState);
        }
        else {
          // The first list is read on the UI thread with firstvisit true; the UPDATE_TASK message
          // then reloads it in the background with firstvisit false.
          stationAdapter = fillStationlist(true, null);
          setListAdapter(stationAdapter);
          super.onCreate(savedInstanceState);

          mHandler.sendEmptyMessage(UPDATE_TASK);
        }
      }
    }
  }

  /**
   * Replaces stationlist before building the adapter so the new adapter's rows line up with the
   * list onListItemClick reads.
   */
  private FMListAdapter fillStationlist(boolean firstvisit, String filter) {
    this.stationlist = loadStationlist(firstvisit, filter);
    return new FMListAdapter(this, stationlist, rotateCountry, getLayoutInflater());
  }

  /**
   * Queries the stations as described for fillStationlist and returns them without touching the
   * stationlist field.
   */
  private List<FMStation> loadStationlist(boolean firstvisit, String filter) {

    trace.log("start fillstationlist");
    List<FMStation> list;
    // fill list
    FmDbAdapter dbFm = FmDbAdapter.getInstance(this);

    dbFm.initObvizoFM(pref.getObvizoHome());
    // A non-empty filter takes precedence over the country; null or "" falls through to the
    // country rules.
    if (filter != null && filter.length() > 0) {
      list =
          dbFm.getFMStationList(MediaDbAdapter.SearchType.FIRSTLETTER, filter);
    }
    else if (rotateCountry == Country.OTH) {
      list = dbFm.getFMStationListRelatedLast(pref.getObvizoHome(), firstvisit);
    }
    else {
      trace.log("before getfmstationlist");
      // Other countries query with the home value joined to its extension, unlike the OTH case,
      // which passes the home value alone.
      list =
          dbFm.getFMStationListByCountry(
              pref.getObvizoHome() + pref.getObvizoHomeExt(), rotateCountry, firstvisit);
      trace.log("after getfmstationlist");
    }
    // Closed before returning, so every caller gets a plain list and holds no open adapter.
    dbFm.close();
    return list;

  }

  @Override
  protected void onListItemClick(ListView l, View v, int position, long id) {

    // After a search the list shows SearchList's rows, which take the click with their own
    // listener, as on a tap; only the station list's rows index stationlist.
    if (!(getListAdapter() instanceof FMListAdapter)) {
      v.performClick();
      return;
    }
    ArrayList<String> selectedUrlList = new ArrayList<String>();
    trace.log(" start on list item click");

    // position is a row of the FMListAdapter built from this same list, so it stays in range while
    // the two match.
    FMStation station = stationlist.get(position);
    selectedUrlList.add(station.getDecrUrl());
    PlaylistDbAdapter playlistAdapter = PlaylistDbAdapter.getInstance(this);
    // Replaces the current radio playlist with just this station, starting at index 0.
    playlistAdapter.insertCurrentPlaylist(PlaylistDbAdapter.CurrentPlaylistType.RADIO,
        selectedUrlList, 0);
    trace.log(" after playlist close");
    trace.log(" end on list item click");

  }


  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Runs for every request and result code: restores the search header and the index, clears the
    // letter flag and reloads the unfiltered list in the background.
    RelativeLayout r = (RelativeLayout) findViewById(R.id.layout_header_search);
    r.setVisibility(View.VISIBLE);
    r = (RelativeLayout) findViewById(R.id.layout_header_stations);
    r.setVisibility(View.GONE);
    ListView lv = (ListView) findViewById(R.id.indexer);
    lv.setVisibility(View.VISIBLE);
    isIndexedClicked = false;
    ListUpdateTask task = new ListUpdateTask(this);
    task.execute();

  }

  private class ListUpdateTask extends AsyncTask {
    private main listActivity;

    public ListUpdateTask(Context context) {
      // The context must be a main instance, or the cast throws ClassCastException.
      this.listActivity = (main) context;
    }

    @Override
    protected Object doInBackground(Object... params) {
      trace.log("after doinbackground");

      // fill list
      trace.log("after rotatecountry");
      // The loaded list is handed to onPostExecute, and UPDATE_LIST builds a new adapter on the
      // handler's thread.
      return loadStationlist(false, null);
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void onPostExecute(Object result) {
      List<FMStation> list = (List<FMStation>) result;
      // Example: if the user taps "B" while this task runs, the flag is cleared and the loaded
      // list is dropped, so the "B" list stays on screen; the next reload applies normally.
      if (isIndexedClicked) {
        isIndexedClicked = false;
      }
      else {
        // An empty result is ignored, so the visible list is kept instead of being cleared.
        if (list.size() > 0) {
          stationlist = list;
          mHandler.sendEmptyMessage(UPDATE_LIST);
        }
      }
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    ActionHelper.createOptionMenu(main.this, menu);
    return true;


  }


  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    ActionHelper.startMenuActivity(main.this, item.getItemId());
    return true;
  }

  // Background task that initializes the fm database
  private class InsertTask extends AsyncTask {

    @Override
    protected Object doInBackground(Object... params) {
      FmDbAdapter fmAdapter = FmDbAdapter.getInstance(main.this);

      fmAdapter.initObvizoFM(pref.getObvizoHome());
      fmAdapter.close();
      return null;
    }

    @Override
    protected void onPostExecute(Object result) {
      // Both callers show pd right after starting this task, so it is always set here.
      pd.dismiss();
      if (firstVersionCall) {
        mHandler.sendEmptyMessage(RELEASE_NOTES);
      }
      else {
        // Otherwise a fresh instance of this activity is started and this one finishes, so the
        // screen is rebuilt from scratch after the insert.
        Intent i = new Intent(main.this, main.class);
        i.putExtra("maincall", true);
        startActivity(i);
        finish();
      }
    }

  }
}
