/*
 * Reads and writes the persisted run state through the RunStateDbAdapter instance obtained for the
 * given context, so callers need no adapter reference of their own.
 */
package com.dorlenex.tracker.helper;

import android.content.Context;

import com.dorlenex.tracker.fm.db.RunStateDbAdapter;
import com.dorlenex.tracker.run.entities.RunState;

public class RunStateHelper {

    public static RunState.State getRunState(Context context) {
        RunStateDbAdapter runStateAdapter = RunStateDbAdapter.getInstance(context);
        return runStateAdapter.getState();
    }

    public static void setRunState(Context context, RunState.State state) {
        RunStateDbAdapter runStateAdapter = RunStateDbAdapter.getInstance(context);
        runStateAdapter.persistState(state);
    }

}
