/*
 * Holds one point of a published run as plain fields on top of SyncDB and writes it as JSON with
 * Gson. The constructor sets id, runId and runsyncid to 0 and createDate to the time of
 * construction, while the coordinates stay 0.0.
 */
package com.dorlenex.tracker.publicrun.entities;

import com.dorlenex.tracker.entities.SyncDB;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.Calendar;
import java.util.Date;

/**
 * Stored and synced fields of one point of a published run. runsyncid is the syncid of its run on
 * the server, runId the local id of that run.
 */
public class PublicRunEntryDb extends SyncDB {
	private long id;
	private double longitude;
	private double latitude;
	private long runId;
	private Date createDate;
	private long runsyncid;

	public PublicRunEntryDb() {
		super();
		id = 0;
		runId = 0;
		createDate = Calendar.getInstance().getTime();
		runsyncid = 0;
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

	public long getRunsyncid() {
		return runsyncid;
	}

	public void setRunsyncid(long runsyncid) {
		this.runsyncid = runsyncid;
	}

	public String toJson(){
		// Dates use the same pattern as PublicRunDb.toJson, so both kinds of JSON carry timestamps
		// in one format.
		Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").create();
		// Serialized as PublicRunEntryDb, so the distance of a PublicRunEntry is not written, and
		// its location is transient anyway.
		return(gson.toJson(this, PublicRunEntryDb.class));
	}
}
