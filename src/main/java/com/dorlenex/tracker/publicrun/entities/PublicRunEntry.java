package com.dorlenex.tracker.publicrun.entities;

import android.location.Location;

/**
 * Adds the location and the distance to an earlier entry, worked out by PublicRun.
 */
public class PublicRunEntry extends PublicRunEntryDb {
	private transient Location location;
	private long distance;

	public PublicRunEntry() {
		super();
		location = new Location("");
		distance = 0;
	}

	/**
	 * Rebuilds the location from longitude and latitude.
	 */
	public void setLocation() {
		location = new Location("");
		location.setLongitude(getLongitude());
		location.setLatitude(getLatitude());
	}

	public Location getLocation() {
		return location;
	}

	public long getDistance() {
		return distance;
	}

	public void setDistance(long distance) {
		this.distance = distance;
	}
}
