/*
 * Lists every run from the run database and scrolls to the one whose id was passed to newInstance.
 * onCreateView reads the "runid" argument, loads the runs, and gives the list, the hosting
 * MyRunsActivity's handler and the id to RunListAdapter. A message delayed by 50 ms then finds
 * that run's position and selects it.
 */
package com.dorlenex.tracker.run.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockListFragment;
import com.dorlenex.tracker.R;
import com.dorlenex.tracker.helper.Helper;
import com.dorlenex.tracker.run.adapter.RunListAdapter;
import com.dorlenex.tracker.run.db.RunEntryDbAdapter;
import com.dorlenex.tracker.run.entities.Run;

import java.util.List;

public class RunListFragment extends SherlockListFragment  {

	/**
	 * The host is cast to MyRunsActivity, so attaching this fragment to any other activity throws
	 * ClassCastException in onCreateView.
	 */
	private MyRunsActivity activity;
	private List<Run> runList;
	private long runid;
	
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			 
			try {
				// If no run matches, the selection stays at position 0; with duplicate ids the
				// last match wins. Example: for run ids 7, 4, 9 and runid 9, selected becomes 2.
				int selected = 0;
				int counter = 0;
				for(Run r : runList) {
					
					if(r.getRunId() == runid) {
						selected = counter;
					}
					
					counter++;
				}
				setSelection(selected);
				
			} catch(Exception e) {
				// Failures, such as runList still being null, are logged rather than thrown.
				Log.e("error", "Fehler", e);
			}
		};
	};

	public static RunListFragment newInstance(long runid) {
		RunListFragment  f = new RunListFragment ();

        // Supply index input as an argument.
        Bundle args = new Bundle();
        args.putLong("runid", runid);
        f.setArguments(args);

        return f;
    }
	
 	@Override
 	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
 		Helper.trace(getActivity(), "on create searchlistfragment");
 		
 		 activity = (MyRunsActivity) getActivity();
		 View v = inflater.inflate(R.layout.fragment_runlist, container, false); 
		 
		 runid = 0;
		 try {
			 // Missing arguments fall back to 0, which normally selects the first row.
			 runid = getArguments().getLong("runid", 0);
		 } catch(Exception e) {
			 runid = 0; 
		 }
		 
		 RunEntryDbAdapter db = RunEntryDbAdapter.getInstance(activity);
		 this.runList = db.getRunList();
		 
         RunListAdapter listAdapter = new RunListAdapter(activity, runList, activity.getHandler(), runid);
		 setListAdapter(listAdapter);
		 
		 // select the requested run once the list is laid out
		 handler.sendEmptyMessageDelayed(0, 50);
		 
         super.onCreate(savedInstanceState);
		 
 		return v;
 	}
  }
