/*
 * Base class for records that carry synchronisation bookkeeping (StationTaste extends it): an id,
 * a SyncState and a last-update time, all with public accessors.
 */
package com.dorlenex.tracker.fm.entities;

import java.util.Date;

public class SyncDB {
	private long syncid;
	private SyncState syncState;
	private Date lastupdate;
	
	/**
	 * A new object starts with id 0, state LOCAL and its last update at the epoch, so any real
	 * later timestamp compares after it.
	 */
	public SyncDB() {
		syncid = 0;
		syncState = SyncState.LOCAL;
		lastupdate = new Date(0);
	}
	
	public long getSyncid() {
		return syncid;
	}
	public void setSyncid(long syncid) {
		this.syncid = syncid;
	}

	public SyncState getSyncState() {
		return syncState;
	}
	public void setSyncState(SyncState syncState) {
		this.syncState = syncState;
	}
	public Date getLastupdate() {
		return lastupdate;
	}
	public void setLastupdate(Date lastupdate) {
		this.lastupdate = lastupdate;
	}

	public enum SyncState {ACTIVE, DELETED, LOCAL, LOCAL_INVALID, LOCAL_UPDATED, LOCAL_DELETED, DBSYNCHRONIZED, SYNCHRONIZED}
}
