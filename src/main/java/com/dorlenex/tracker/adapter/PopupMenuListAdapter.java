package com.dorlenex.tracker.adapter;

import android.content.Context;

import com.dorlenex.tracker.entities.MenuEntry;
import com.dorlenex.tracker.radio.player.adapter.OverviewMenuAdapter;

import java.util.List;

/**
 * Menu rows (icon and text) for popup dialogs; same rows as OverviewMenuAdapter.
 */
public class PopupMenuListAdapter extends OverviewMenuAdapter {

	public PopupMenuListAdapter(Context con, List<MenuEntry> entryList) {
		super(con, entryList);
	}
}
