/*
 * Holds a sync token's stored fields (key, name, type, checksum and three dates) on top of
 * SyncDB's sync fields, and writes them as JSON with Gson. The no-argument constructor sets empty
 * strings, type RUN and the construction time for every date, so no field of this class starts out
 * null.
 */
package com.dorlenex.tracker.token.entities;

import com.dorlenex.tracker.entities.SyncDB;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.Calendar;
import java.util.Date;

/**
 * Stored and synced fields of a sync token. The key is issued by the server; cs is the checksum
 * set by Token.
 */
public class TokenDB extends SyncDB {
	/**
	 * RUN is the only type, and the constructor uses it as the default.
	 */
	public enum TokenType {RUN}

	private long id;
	private String key;
	private String name;
	private Date maxDate;
	private Date startDate;
	private Date createDate;
	private TokenType type;
	private String cs;

	public TokenDB() {
		super();
		id = 0;
		key = "";
		name = "";
		// Each Calendar call reads the clock again, so the three default dates can differ by a few
		// milliseconds.
		maxDate = Calendar.getInstance().getTime();
		startDate = Calendar.getInstance().getTime();
		createDate = Calendar.getInstance().getTime();
		type = TokenType.RUN;
		cs = "";
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Date getMaxDate() {
		return maxDate;
	}

	public void setMaxDate(Date maxDate) {
		this.maxDate = maxDate;
	}

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public Date getCreateDate() {
		return createDate;
	}

	public void setCreateDate(Date createDate) {
		this.createDate = createDate;
	}

	public TokenType getType() {
		return type;
	}

	public void setType(TokenType type) {
		this.type = type;
	}

	public String getCs() {
		return cs;
	}

	public void setCs(String cs) {
		this.cs = cs;
	}

	public String toJson(){
		Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").create();
		// Passing TokenDB.class makes Gson serialize by this declared type, so fields that only a
		// subclass adds are not written.
		return(gson.toJson(this, TokenDB.class));
	}
}
