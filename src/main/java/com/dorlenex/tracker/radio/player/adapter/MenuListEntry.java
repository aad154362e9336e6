package com.dorlenex.tracker.radio.player.adapter;

import com.dorlenex.tracker.entities.MenuEntry;

/**
 * A MenuEntry as read by MenuListAdapter: icon resource and text.
 */
public class MenuListEntry extends MenuEntry {

	public MenuListEntry(int imageid, String text) {
		super(imageid, text);
	}

	public int getImageid() {
		return getImage();
	}

	public String getText() {
		return getName();
	}
}
