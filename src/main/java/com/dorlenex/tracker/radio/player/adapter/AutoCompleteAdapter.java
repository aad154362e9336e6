package com.dorlenex.tracker.radio.player.adapter;

import android.content.Context;

import com.dorlenex.tracker.preferences.ObvizoPreferences;

/**
 * Suggestion adapter for the search box; starts without a cursor, the caller's
 * FilterQueryProvider supplies one.
 */
public class AutoCompleteAdapter extends SearchSuggestionAdapter {

	public AutoCompleteAdapter(Context context) {
		super(context, null, ObvizoPreferences.getInstance(context));
	}
}
