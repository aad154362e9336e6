/*
 * Holds the counters and names of the current radio session as plain fields with unchecked getters
 * and setters. duration and kb start at 0, and the strings and lastupdate start at null.
 */
package com.dorlenex.tracker.fm.entities;

import java.util.Calendar;

/**
 * Play time, kilobytes read, station and stream title of the current radio session.
 */
public class Duration {
	private long duration;
	private long kb;
	private Calendar lastupdate;
	private String name;
	private String url;
	private String title;

	public long getDuration() {
		return duration;
	}
	public void setDuration(long duration) {
		this.duration = duration;
	}
	public long getKb() {
		return kb;
	}
	public void setKb(long kb) {
		this.kb = kb;
	}
	public Calendar getLastupdate() {
		return lastupdate;
	}
	/**
	 * Stores the Calendar it is given, not a copy, so later changes to that object show here too.
	 */
	public void setLastupdate(Calendar lastupdate) {
		this.lastupdate = lastupdate;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
}
