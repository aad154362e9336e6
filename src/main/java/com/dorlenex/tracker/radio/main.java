/*
 * Shows the radio home screen, unless preferences require one of several other screens first: an
 * update screen, a low-space screen or the language screen. Otherwise it fills a station list from
 * the FM database, offers a first-letter index and a country picker, and turns a tapped station
 * into the current radio playlist. onCreate chooses between a blocking database fill through
 * InsertTask and a two-stage load: a cache-only list on the UI thread, followed by a fuller
 * ListUpdateTask. The stationlist field must match the adapter shown, because onListItemClick
 * indexes it by row position. The isIndexedClicked flag lets an index choice win over a background
 * load still in flight.
 */
package com.dorlenex.tracker.radio;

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
import com.dorlenex.tracker.NotEnoughSpace;
import com.dorlenex.tracker.R;
import com.dorlenex.tracker.SearchList;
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

/**
 * Entry activity for the radio functionality
 *
 */
public class main extends SearchList {

    /**
     * Request code for the country picker; onActivityResult does not check it and reloads after
     * any returning activity.
     */
    private static final int ACTIVITY_START = 1;
    /**
     * Handler message codes: UPDATE_LIST rebuilds the adapter from stationlist, UPDATE_TASK starts
     * a ListUpdateTask and RELEASE_NOTES opens the release notes screen.
     */
    private static final int UPDATE_LIST = 2;
    private static final int UPDATE_TASK = 3;
    private static final int RELEASE_NOTES = 4;

    /**
     * Rows behind the current FMListAdapter; onListItemClick reads it by position, so any new
     * adapter must be built from this same list.
     */
    private List<FMStation> stationlist;
    /**
     * Set in onCreate when this app version is seen for the first time; InsertTask then queues the
     * release notes instead of restarting the activity.
     */
    boolean firstVersionCall = false;
    /**
     * Progress dialog opened in onCreate and dismissed by InsertTask once the database fill ends.
     */
    private ProgressDialog pd;
    /**
     * Country whose stations are listed; OTH means no country filter and selects the related-last
     * query in loadStationlist. Replaced from preferences in onCreate.
     */
    private Country rotateCountry = Country.OTH;
    /**
     * True after an index letter is tapped, so a ListUpdateTask finishing later leaves the
     * filtered list in place and only clears the flag.
     */
    private boolean isIndexedClicked;
    /**
     * Index letter last tapped, passed on as the first-letter filter.
     */
    private String filter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Preferences are read before super.onCreate because every branch below routes on them.
        pref = ObvizoPreferences.getInstance(this);
        setContentView(R.layout.main);
        isIndexedClicked = false;

        rotateCountry = pref.getRotateCountry();

        // Each of these three branches starts its own screen and finishes this activity, so the
        // station list is not built while an update, a space shortage or a first run is pending.
        if (pref.isUpdate()) {
            super.onCreate(savedInstanceState);
            Intent i = new Intent(main.this, ObvizoUpdate.class);
            startActivity(i);
            finish();
        } else if (!pref.hasEnoughSpace()) {
            super.onCreate(savedInstanceState);
            Intent i = new Intent(main.this, NotEnoughSpace.class);
            startActivity(i);
            finish();
        } else if (pref.isFirstRun()) {
            super.onCreate(savedInstanceState);
            Intent i = new Intent(main.this, Language.class);
            i.putExtra("firstrun", true);
            startActivity(i);
            finish();
        } else {
            TimestampDbAdapter tsdb = TimestampDbAdapter.getInstance(main.this);
            // True only on the first start of the current version; it selects a blocking database
            // fill followed by release notes instead of the normal list.
            firstVersionCall = tsdb.firstVersionCall(ObvizoPreferences.getVersion());

            if (firstVersionCall) {
                super.onCreate(savedInstanceState);
                Helper.setDialogTheme(this);
                pd = ProgressDialog.show(main.this, pref.getText(T.MESSAGE_PLEASE_WAIT),
                        pref.getText(T.MESSAGE_REFRESH_FM), true, false);
                // Because firstVersionCall is true on this path, InsertTask posts RELEASE_NOTES
                // after filling the database.
                new InsertTask().execute();
                pref.resetTheme();

            } else {
                trace.log("before indexer");
                selectedMenuEntry = MenuHelper.MenuEntries.HOME;
                searchResultType = SearchResultType.ALL;
                FmDbAdapter fmAdapter = FmDbAdapter.getInstance(this);
                // When isInsert reports true, the database is filled by InsertTask below, which
                // restarts this activity instead of showing the list here.
                isFMInsert = fmAdapter.isInsert(false);
                // The index rows come from the letters the database returns; the database adapter
                // is closed once they are read.
                IndexerListAdapter indexerAdapter = new IndexerListAdapter(this, fmAdapter.getAlphaIndexList());
                fmAdapter.close();

                ListView listView = (ListView) findViewById(R.id.indexer);
                listView.setAdapter(indexerAdapter);
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Tapping a letter swaps the search header for the stations header and
                        // loads only stations starting with that letter.
                        RelativeLayout header = (RelativeLayout) findViewById(R.id.layout_header_search);
                        header.setVisibility(View.GONE);
                        header = (RelativeLayout) findViewById(R.id.layout_header_stations);
                        header.setVisibility(View.VISIBLE);

                        TextView text1 = (TextView) view.findViewById(R.id.text1);
                        if (text1 != null && text1.getText() != null) {

                            // Set before loading so that a pending ListUpdateTask does not
                            // overwrite this filtered list when it finishes.
                            isIndexedClicked = true;
                            filter = text1.getText().toString();

                            // fillStationlist also reassigns stationlist, keeping row clicks in
                            // step with this adapter.
                            FMListAdapter stationAdapter = fillStationlist(false, filter);
                            setListAdapter(stationAdapter);
                            getListView().setFastScrollEnabled(true);
                        }
                    }
                });
                Button buttonCountry = (Button) findViewById(R.id.button_country);
                buttonCountry.setText(pref.getText(T.COUNTRIES));

                buttonCountry.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent(main.this, FMSelectList.class);
                        // The result arrives in onActivityResult, which restores the headers and
                        // reloads the list.
                        startActivityForResult(i, ACTIVITY_START);
                    }
                });

                trace.log("before empty adapter");
                // An empty list and adapter are attached first, so the list view has an adapter
                // and stationlist is non-null while data loads.
                stationlist = new ArrayList<>();
                FMListAdapter stationAdapter = new FMListAdapter(this, stationlist, rotateCountry, getLayoutInflater());
                setListAdapter(stationAdapter);

                trace.log("before update task");
                // A pending insert blocks the screen with a progress dialog; InsertTask then
                // starts a new main with the maincall extra, so the list is built from the filled
                // database.
                if (isFMInsert) {
                    Helper.setDialogTheme(this);
                    pd = ProgressDialog.show(main.this, pref.getText(T.MESSAGE_PLEASE_WAIT),
                            pref.getTexte().get(T.MESSAGE_UPDATE_FM), true, false);
                    new InsertTask().execute();
                    pref.resetTheme();

                    super.onCreate(savedInstanceState);

                } else {
                    // A cache-only query gives a quick first list on the UI thread; UPDATE_TASK
                    // then loads the full list in the background and swaps it in.
                    stationAdapter = fillStationlist(true, null);
                    setListAdapter(stationAdapter);

                    super.onCreate(savedInstanceState);

                    mHandler.sendEmptyMessage(UPDATE_TASK);
                }
            }
        }
    }

    /**
     * Runs the FM database fill off the UI thread. It then either queues the release notes, on the
     * first run of a version, or starts a fresh main and finishes this one.
     */
    private class InsertTask extends AsyncTask {

        protected Object doInBackground(Object... progress) {
            FmDbAdapter fmAdapter = FmDbAdapter.getInstance(main.this);
            fmAdapter.initObvizoFM(pref.getObvizoHome());
            pd.dismiss();
            if (firstVersionCall) {
                mHandler.sendEmptyMessage(RELEASE_NOTES);
            } else {
                Intent i = new Intent(main.this, main.class);
                i.putExtra("maincall", true);
                startActivity(i);
                finish();
            }
            return null;
        }
    }

    /**
     * Reloads the unfiltered station list in the background and installs it on the UI thread,
     * unless an index letter was tapped in the meantime.
     */
    private class ListUpdateTask extends AsyncTask {

        private main listActivity;

        public ListUpdateTask(Context con) {
            // Hold a reference to the enclosing class
            this.listActivity = (main) con;
        }

        /**
         * Loads the list without touching the stationlist field; onPostExecute assigns it together
         * with a matching adapter on the UI thread.
         */
        protected Object doInBackground(Object... progress) {

            trace.log("after doinbackground");

            trace.log("after rotatecountry");
            // cacheOnly is false here, giving the full query rather than the cache-only list that
            // onCreate shows first.
            return loadStationlist(false, null);
        }

        @Override
        @SuppressWarnings("unchecked")
        protected void onPostExecute(Object result) {
            List<FMStation> list = (List<FMStation>) result;

            // An index tap during loading wins: the result is dropped and the flag cleared, so the
            // next load applies again.
            if (isIndexedClicked) {
                isIndexedClicked = false;
            } else if (list.size() > 0) {
                stationlist = list;
                setListAdapter(new FMListAdapter(main.this, stationlist, rotateCountry, getLayoutInflater()));
            }
        }
    }

    /**
     * Created on the UI thread with the default looper, so background work can post messages that
     * touch views and start activities.
     */
    private Handler mHandler = new Handler() {

        public void handleMessage(Message msg) {
            switch (msg.what) {
                case UPDATE_LIST:
                    FMListAdapter stationAdapter = new FMListAdapter(main.this, stationlist, rotateCountry, getLayoutInflater());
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

    /**
     * Stores the loaded stations as stationlist and wraps them in a new adapter; callers must
     * install the returned adapter so that clicks resolve against the same list.
     */
    private FMListAdapter fillStationlist(boolean cacheOnly, String filter) {
        stationlist = loadStationlist(cacheOnly, filter);
        FMListAdapter stationAdapter = new FMListAdapter(main.this, stationlist, rotateCountry, getLayoutInflater());
        return stationAdapter;
    }

    /**
     * Queries the stations as described for fillStationlist and returns them without touching the
     * stationlist field.
     */
    private List<FMStation> loadStationlist(boolean cacheOnly, String filter) {
        trace.log("start fillstationlist");
        List<FMStation> list;
        FmDbAdapter dbFm = FmDbAdapter.getInstance(main.this);
        // The database is initialised for the home setting before every query.
        dbFm.initObvizoFM(pref.getObvizoHome());

        // first search for search criteria if defined
        if (filter != null && filter.length() > 0) {
            // A non-empty filter overrides the country: for example, filter "B" runs the
            // first-letter search and ignores both rotateCountry and cacheOnly.
            list = dbFm.getFMStationList(MediaDbAdapter.SearchType.FIRSTLETTER, filter);
        } else {
            // Without a filter, OTH uses the related-last query and any other country uses the
            // per-country query; both pass cacheOnly through.
            if (rotateCountry == Country.OTH) {
                list = dbFm.getFMStationListRelatedLast(pref.getObvizoHome(), cacheOnly);
            } else {
                trace.log("before getfmstationlist");
                list = dbFm.getFMStationListByCountry(pref.getObvizoHome(), rotateCountry, cacheOnly);
                trace.log("after getfmstationlist");
            }
        }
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
        // The position maps straight into stationlist, which is why every adapter swap also
        // reassigns that field.
        FMStation station = stationlist.get(position);
        selectedUrlList.add(station.getUrl());

        PlaylistDbAdapter playlistAdapter = PlaylistDbAdapter.getInstance(main.this);
        // The tapped station's URL becomes the whole current radio playlist, starting at index 0.
        playlistAdapter.insertCurrentPlaylist(PlaylistDbAdapter.CurrentPlaylistType.RADIO, selectedUrlList, 0);
        trace.log(" after playlist close");
        trace.log(" end on list item click");

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Any return from a started activity resets the screen to the search header with the index
        // visible, and clears isIndexedClicked so that the reload below is applied.
        RelativeLayout header = (RelativeLayout) findViewById(R.id.layout_header_search);
        header.setVisibility(View.VISIBLE);
        header = (RelativeLayout) findViewById(R.id.layout_header_stations);
        header.setVisibility(View.GONE);
        ListView listView = (ListView) findViewById(R.id.indexer);
        listView.setVisibility(View.VISIBLE);

        isIndexedClicked = false;
        ListUpdateTask updateTask = new ListUpdateTask(this);
        updateTask.execute();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Building the menu is handed to ActionHelper; returning true lets the menu be shown.
        ActionHelper.createOptionMenu(this, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // ActionHelper starts the activity for the chosen item, and every item is reported as
        // handled.
        ActionHelper.startMenuActivity(this, itemId);
        return true;
    }

}
