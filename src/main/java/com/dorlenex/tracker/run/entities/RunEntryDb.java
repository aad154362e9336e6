/*
 * Holds one recorded point of a run: its coordinates, accuracy, hardware speed, pause flag,
 * creation time and owning run id, on top of SyncDB's sync fields. An Android Location sits beside
 * these fields. setLocation(Location) copies a fix into the fields, and setLocation() rebuilds the
 * Location from them. After the fields are set one by one, setLocation() must run before
 * getLocation() reflects them. toJson writes only the plain fields.
 */
package com.dorlenex.tracker.run.entities;

import android.location.Location;

import com.dorlenex.tracker.entities.SyncDB;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.Calendar;
import java.util.Date;

/**
 * Stored and synced fields of one recorded point of a run.
 */
public class RunEntryDb extends SyncDB {
	private long id;
	private double longitude;
	private double latitude;
	private String name;
	private long runId;
	private Date createDate;
	private float accuracy;
	private boolean pause;
	private float hwSpeed;

	/**
	 * Because it is transient, Gson leaves it out of toJson. The constructor creates one and
	 * neither setter stores null.
	 */
	private transient Location location;

	public RunEntryDb() {
		super();
		id = 0;
		name = "";
		runId = 0;
		// By default the point is stamped with the time the object is built.
		createDate = Calendar.getInstance().getTime();
		accuracy = 0;
		pause = false;
		hwSpeed = 0;
		location = new Location("");
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public long getRunId() {
		return runId;
	}

	public void setRunId(long runId) {
		this.runId = runId;
	}

	public Date getCreateDate() {
		return createDate;
	}

	public void setCreateDate(Date createDate) {
		this.createDate = createDate;
	}

	public float getAccuracy() {
		return accuracy;
	}

	public void setAccuracy(float accuracy) {
		this.accuracy = accuracy;
	}

	public boolean isPause() {
		return pause;
	}

	public void setPause(boolean pause) {
		this.pause = pause;
	}

	public float getHwSpeed() {
		return hwSpeed;
	}

	public void setHwSpeed(float hwSpeed) {
		this.hwSpeed = hwSpeed;
	}

	/**
	 * Takes position, accuracy and hardware speed from the fix.
	 */
	public void setLocation(Location location) {
		// A null fix is ignored and leaves every field unchanged.
		if (location != null) {
			this.location = location;
			longitude = location.getLongitude();
			latitude  = location.getLatitude();
			accuracy  = location.getAccuracy();
			// Location.getSpeed returns 0 when the fix carries no speed, so hwSpeed is then 0.
			hwSpeed   = location.getSpeed();
		}
	}

	/**
	 * Rebuilds the location from the stored fields.
	 */
	public void setLocation() {
		// A fresh Location replaces the held one, so a Location passed earlier to
		// setLocation(Location) is left untouched.
		location = new Location("");
		location.setLongitude(longitude);
		location.setLatitude(latitude);
		location.setAccuracy(accuracy);
		location.setSpeed(hwSpeed);
	}

	public Location getLocation() {
		return location;
	}

	public String toJson(){
		// Dates are written in this pattern, with the zone as a numeric offset. The transient
		// location is skipped.
		Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").create();
		return(gson.toJson(this, RunEntryDb.class));
	}
}
