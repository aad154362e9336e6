/*
 * Holds a published run as plain fields on top of SyncDB and turns itself into JSON with Gson. The
 * constructor sets the id, distance and voting to 0, the title and description to empty strings,
 * and createDate to the time of construction, while longitude and latitude stay 0.0.
 */
package com.dorlenex.tracker.publicrun.entities;

import com.dorlenex.tracker.entities.SyncDB;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.Calendar;
import java.util.Date;

/**
 * Stored and synced fields of a published run; longitude and latitude are its start point.
 */
public class PublicRunDb extends SyncDB {
	private long id;
	private double longitude;
	private double latitude;
	/**
	 * Protected, unlike the other fields, so subclasses can reach it directly.
	 */
	protected long distance;
	private Date createDate;
	private String title;
	private String description;
	private int voting;

	public PublicRunDb() {
		super();
		id = 0;
		distance = 0;
		createDate = Calendar.getInstance().getTime();
		title = "";
		description = "";
		voting = 0;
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

	public long getDistance() {
		return distance;
	}

	public void setDistance(long distance) {
		this.distance = distance;
	}

	public Date getCreateDate() {
		return createDate;
	}

	public void setCreateDate(Date createDate) {
		this.createDate = createDate;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public int getVoting() {
		return voting;
	}

	public void setVoting(int voting) {
		this.voting = voting;
	}

	public String toJson(){
		// A new Gson is built on each call, and dates are written with this pattern, which ends in
		// a numeric zone offset such as +0100.
		Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").create();
		// With PublicRunDb.class as the type, any fields of a subclass are left out.
		return(gson.toJson(this, PublicRunDb.class));
	}
}
