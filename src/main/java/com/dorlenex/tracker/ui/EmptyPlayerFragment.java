/*
 * Provides the fragment for the empty player area. onCreateView reads the preferences instance and
 * the host activity into fields, inflates fragment_emptyplayer and returns it, adding no listeners
 * or other behaviour.
 */
package com.dorlenex.tracker.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragment;
import com.dorlenex.tracker.R;
import com.dorlenex.tracker.fm.entities.FMStation;
import com.dorlenex.tracker.preferences.ObvizoPreferences;

import java.util.List;

public class EmptyPlayerFragment extends SherlockFragment {

	private ObvizoPreferences pref;
	private List<FMStation> stationlist;
	private FragmentActivity activity;
	private String filter;
	private final static int ACTIVITY_START = 1;
	private final static int UPDATE_LIST = 2;
	private final static int UPDATE_TASK = 3;
	private final static int RELEASE_NOTES = 4;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		pref = ObvizoPreferences.getInstance(getActivity());
		activity = getActivity();
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		View v = inflater.inflate(R.layout.fragment_emptyplayer, container, false);
		return v;
	}

}
