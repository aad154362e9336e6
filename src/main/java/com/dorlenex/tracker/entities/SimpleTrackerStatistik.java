package com.dorlenex.tracker.entities;

/**
 * Usage counters kept in SyncPreference.statList. getPosition is the index in that list, so the
 * positions run from 0 to values().length-1 and must not change.
 */
public enum SimpleTrackerStatistik {
	SIMPLERADIO(0),
	STATION(1),
	CUTMP3(2),
	TSHIFT(3),
	PLAYLIST(4),
	SAVE(5),
	FINDER(6),
	SHOP(7);

	private int position;

	private SimpleTrackerStatistik(int position) {
		this.position = position;
	}

	public int getPosition() {
		return position;
	}
}
