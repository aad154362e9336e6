/*
 * Lists the public runs for the last known location and scrolls to the run given in the arguments.
 * onCreateView builds the list with an adapter that also receives the host activity's handler and
 * the selected run id. The scroll is posted through a handler 50 ms later, after the list adapter
 * has been set.
 */
package com.dorlenex.tracker.publicrun.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockListFragment;
import com.dorlenex.tracker.R;
import com.dorlenex.tracker.entities.LastLocation;
import com.dorlenex.tracker.fm.db.LocationDbAdapter;
import com.dorlenex.tracker.helper.Helper;
import com.dorlenex.tracker.publicrun.adapter.PublicRunListAdapter;
import com.dorlenex.tracker.publicrun.db.PublicRunDbAdapter;
import com.dorlenex.tracker.publicrun.entities.PublicRun;

import java.util.List;

public class PublicRunListFragment extends SherlockListFragment {

    /**
     * The cast in onCreateView requires the fragment to be hosted by PublicRunsActivity.
     */
    private PublicRunsActivity activity;
    private List<PublicRun> runList;
    private long runid;

    /**
     * Finds the index of runid in runList and selects it; with no match, position 0 is selected.
     * Example: ids [4, 9, 12] with runid 12 give position 2. Failures such as a null list are only
     * logged.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(final Message msg) {
            try {
                int counter = 0;
                int position = 0;
                for (final PublicRun run : runList) {
                    if (run.getId() == runid) {
                        position = counter;
                    }
                    counter++;
                }
                setSelection(position);
            } catch (final Exception e) {
                Log.e("error", "Fehler", e);
            }
        }
    };

    public static PublicRunListFragment newInstance(final long runid) {
        final PublicRunListFragment f = new PublicRunListFragment();
        final Bundle args = new Bundle();
        args.putLong("runid", runid);
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {
        Helper.trace(getActivity(), "on create searchlistfragment");
        activity = (PublicRunsActivity) getActivity();
        final View v = inflater.inflate(R.layout.fragment_runlist, container, false);
        runid = 0;
        try {
            runid = getArguments().getLong("runid", 0);
        } catch (final Exception e) {
            runid = 0;
        }
        final LocationDbAdapter ladapter = LocationDbAdapter.getInstance(activity);
        final LastLocation l = ladapter.getLastLocation();
        final PublicRunDbAdapter db = PublicRunDbAdapter.getInstance(activity);
        runList = db.getPublicRunList(l);
        final PublicRunListAdapter listAdapter = new PublicRunListAdapter(activity, runList, activity.getHandler(),
                runid, l);
        setListAdapter(listAdapter);
        super.onCreate(savedInstanceState);
        // Delayed so that setSelection runs after the view has been returned and attached; the
        // message code is ignored.
        handler.sendEmptyMessageDelayed(0, 50);
        return v;
    }

}
