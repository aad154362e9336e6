/*
 * Mutable record tying a station number to a second int id and a text, and inheriting the sync id,
 * sync state and last-update time from SyncDB.
 */
package com.dorlenex.tracker.fm.entities;

public class StationTaste extends SyncDB {
	/**
	 * Java defaults leave all three ids at 0 until set.
	 */
	private long id;
	private int stationid;
	private int stationTasteid;
	private String speaktext;
	
	public long getId() {
		return id;
	}
	public void setId(long id) {
		this.id = id;
	}
	public int getStationid() {
		return stationid;
	}
	public void setStationid(int stationid) {
		this.stationid = stationid;
	}
	public int getStationTasteid() {
		return stationTasteid;
	}	
	public void setStationTasteid(int stationTasteid) {
		this.stationTasteid = stationTasteid;
	}
	public String getSpeaktext() {
		return speaktext;
	}
	public void setSpeaktext(String speaktext) {
		this.speaktext = speaktext;
	}
}
