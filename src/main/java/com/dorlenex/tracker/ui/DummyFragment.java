package com.dorlenex.tracker.ui;

import com.actionbarsherlock.app.SherlockFragment;

/**
 * Empty placeholder that clears a slot of the home screen.
 */
public class DummyFragment extends SherlockFragment {

	public DummyFragment() {
	}
}
