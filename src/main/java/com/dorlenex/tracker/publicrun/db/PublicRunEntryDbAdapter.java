/*
 * Stores coordinate points of public runs in the SQLite table publicrunentry, loading rows into
 * entity objects and writing them back, and tracks each row's sync state. An entry links to its
 * run in two ways: by the local run id (runid) and by the run's sync id (runsyncid). updateSyncids
 * copies a run's syncid onto its pending entries before getSynchronizePublicRunEntryList collects
 * them, and updateRunids fills in the local runid for rows that only carry runsyncid. All
 * statements go through the inherited sqliteDb, and checkTables recreates the table when its
 * expected columns cannot be read.
 */
package com.dorlenex.tracker.publicrun.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.dorlenex.tracker.entities.SyncDB.SyncState;
import com.dorlenex.tracker.fm.db.TrackerDbAdapter;
import com.dorlenex.tracker.publicrun.entities.PublicRun;
import com.dorlenex.tracker.publicrun.entities.PublicRunEntry;
import com.dorlenex.tracker.publicrun.entities.PublicRunEntryDb;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class PublicRunEntryDbAdapter extends TrackerDbAdapter {

	/**
	 * Each call builds and opens a new adapter rather than returning a shared instance.
	 */
	public static PublicRunEntryDbAdapter getInstance(Context context) {
		PublicRunEntryDbAdapter db = new PublicRunEntryDbAdapter();
		db.open(context);
		return db;
	}

	public List<PublicRunEntryDb> getSynchronizePublicRunEntryList() {
		// Runs first so that entries whose run has gained a syncid get their runsyncid set and
		// pass the runsyncid > 0 filter below. Rows come back oldest lastupdate first, and each
		// one is reloaded through getPublicRunEntry, which costs one extra query per row. On any
		// failure the error is logged and the rows gathered so far are returned.
		updateSyncids();
		List<PublicRunEntryDb> publicRunEntryList = new ArrayList<PublicRunEntryDb>();

		String sqlString = "select _id from publicrunEntry where (runsyncid > 0 and syncstate  in ('" + SyncState.LOCAL
				+ "','" + SyncState.LOCAL_DELETED + "','" + SyncState.LOCAL_UPDATED + "')) order by lastupdate asc";

		Cursor cursor = null;
		try {
			cursor = sqliteDb.rawQuery(sqlString, null);
			while (cursor.moveToNext()) {
				PublicRunEntryDb publicRunEntry = getPublicRunEntry(cursor.getInt(0));
				publicRunEntryList.add(publicRunEntry);
			}

		} catch (Exception e) {
			Log.e("error","fehler bei sql: "+sqlString,e );
		} finally {
			try {
				// If rawQuery threw, cursor is still null here, and the resulting exception is
				// caught and logged by the inner catch.
				cursor.close();
			} catch (Exception e) {
				Log.e("error", "Fehler", e);
			}
		}
		return publicRunEntryList;
	}
	
	public void updateSyncids(){
		// Selects each distinct runid among pending entries (LOCAL, LOCAL_DELETED or
		// LOCAL_UPDATED) that still have runsyncid 0. The runs are gathered first and updated only
		// after the cursor is closed.
		String sqlString = "select runid from publicrunentry where runsyncid =  0 and runid > 0 and syncstate  in ('" + SyncState.LOCAL
				+ "','" + SyncState.LOCAL_DELETED + "','" + SyncState.LOCAL_UPDATED + "') group by runid";

		PublicRunDbAdapter dbRun = PublicRunDbAdapter.getInstance(context);
		
		Cursor cursor = null;
		List<PublicRun> updateList = new ArrayList<PublicRun>();
		try {
			cursor = sqliteDb.rawQuery(sqlString, null);
			while (cursor.moveToNext()) {
				PublicRun publicRun = dbRun.getPublicRun(cursor.getLong(0));
				// A run whose syncid is still 0 is skipped, so its entries stay out of the sync
				// list until a later call finds a syncid.
				if ( publicRun.getSyncid() > 0){
					updateList.add(publicRun);
				}
			}
		} catch (Exception e) {
			Log.e("error","fehler bei sql: "+sqlString,e );
		} finally {
			try {
				cursor.close();
			} catch (Exception e) {
				Log.e("error", "Fehler", e);
			}
		}
		
		for( PublicRun publicRun :updateList ){
			// The runsyncid = 0 condition leaves rows that are already linked unchanged.
			// lastupdate is set to the current time, which also moves these rows later in the
			// lastupdate ordering.
			sqlString = "update publicrunentry set runsyncid = ?, lastupdate = ?  where runid = "+publicRun.getId()
					+ " and runsyncid = 0 and syncstate  in ('" + SyncState.LOCAL
					+ "','" + SyncState.LOCAL_DELETED + "','" + SyncState.LOCAL_UPDATED + "')";
			SQLiteStatement stmt = sqliteDb.compileStatement(sqlString);
			 stmt.bindLong(1, publicRun.getSyncid());
			 stmt.bindLong(2, Calendar.getInstance().getTimeInMillis());
			 stmt.execute();
			 stmt.close();
			
		}
	}
	public void updateRunids(){
		// Works in the opposite direction to updateSyncids: rows that have a runsyncid but runid 0
		// get the _id of the publicrun whose syncid matches.
		String sqlString = "update publicrunentry set runid = (select _id from publicrun where publicrunentry.runsyncid = publicrun.syncid ) where runid = 0 and runsyncid > 0";
		SQLiteStatement stmt = sqliteDb.compileStatement(sqlString);
		stmt.execute();
		stmt.close();
	}

	public List<PublicRunEntry> getPublicRunEntryList(long runId) {
		List<PublicRunEntry> publicRunEntryList = new ArrayList<PublicRunEntry>();

		// Ordering by the autoincrement _id returns the points of the run in the order they were
		// inserted.
		String sqlString = "select _id from publicrunentry where  runid = " + runId + " order by _id";

		Cursor cursor = null;
		try {
			cursor = sqliteDb.rawQuery(sqlString, null);
			while (cursor.moveToNext()) {
				PublicRunEntry publicRunEntry = getPublicRunEntry(cursor.getInt(0));
				publicRunEntryList.add(publicRunEntry);
			}

		} catch (Exception e) {
			Log.e("error","fehler bei sql: "+sqlString,e );
		} finally {
			try {
				cursor.close();
			} catch (Exception e) {
				Log.e("error", "Fehler", e);
			}
		}
		return publicRunEntryList;
	}

	public PublicRunEntry getPublicRunEntry(long id) {
		PublicRunEntry publicRunEntry = new PublicRunEntry();

		// The cursor indexes 0 to 8 used below follow this select list, so the columns and the
		// getters must change together.
		String sqlString = "select  _id, lastupdate,syncstate,syncid,longitude,latitude, runid,createdate, runsyncid from publicrunentry  "
				+ " where _id = " + id;

		Cursor cursor = null;
		try {
			cursor = sqliteDb.rawQuery(sqlString, null);
			// If no row has this id, moveToFirst fails and the first getLong throws. The error is
			// logged and a blank entity with its default values is returned.
			cursor.moveToFirst();
			publicRunEntry.setId(cursor.getLong(0));
			publicRunEntry.setLastupdate(new Date(cursor.getLong(1)));
			String stateString;
			// A null or empty syncstate leaves the entity's state unchanged. An unknown name makes
			// valueOf throw, so the setters after it are skipped.
			if ((stateString = cursor.getString(2)) != null && stateString.length() > 0)
				publicRunEntry.setSyncState(SyncState.valueOf(stateString));
			publicRunEntry.setSyncid(cursor.getLong(3));
			publicRunEntry.setLongitude(cursor.getDouble(4));
			publicRunEntry.setLatitude(cursor.getDouble(5));
			publicRunEntry.setRunId(cursor.getInt(6));
			publicRunEntry.setCreateDate(new Date(cursor.getLong(7)));
			publicRunEntry.setRunsyncid(cursor.getLong(8));

		} catch (Exception e) {
			Log.e("error","fehler bei sql: "+sqlString,e );
		} finally {
			try {
				cursor.close();
			} catch (Exception e) {
				Log.e("error", "Fehler", e);
			}
		}
		return publicRunEntry;
	}

	
	public long getPublicRunEntryId(Date date) {
		// Matches createdate against the date in epoch milliseconds, bound as a string, among
		// LOCAL and LOCAL_UPDATED rows only. The first matching row is returned, or 0 when none
		// matches because the failed read is caught.
		String sqlString = "select  _id from publicrunentry  "
				+ " where createdate = ? and syncstate  in ('" + SyncState.LOCAL
				+ "','" + SyncState.LOCAL_UPDATED + "')";
		long entryid = 0;
		Cursor cursor = null;
		try {
			cursor = sqliteDb.rawQuery(sqlString, new String[]{String.valueOf(date.getTime())});
			cursor.moveToFirst();
			entryid = cursor.getLong(0);
		} catch (Exception e) {
			Log.e("error","fehler bei sql: "+sqlString,e );
		} finally {
			try {
				cursor.close();
			} catch (Exception e) {
				Log.e("error", "Fehler", e);
			}
		}
		return entryid;
	}
	public long getLastPublicRunEntryId() {
		// On an empty table max gives NULL, which getLong reads as 0.
		String sqlString = "select  max(_id) from publicrunentry ";
		long entryid = 0;
		Cursor cursor = null;
		try {
			cursor = sqliteDb.rawQuery(sqlString, null);
			cursor.moveToFirst();
			entryid = cursor.getLong(0);
		} catch (Exception e) {
			Log.e("error","fehler bei sql: "+sqlString,e );
		} finally {
			try {
				cursor.close();
			} catch (Exception e) {
				Log.e("error", "Fehler", e);
			}
		}
		return entryid;
	}


	public void persistPublicRunEntryFromSync( PublicRunEntryDb publicRunEntry ) {

		// Looks up the local row by its sync id. When several rows match, the last one read sets
		// the id, and with no match the id stays as received.
		Cursor cursor = sqliteDb.rawQuery("select _id from publicrunentry  where syncid = "+ publicRunEntry.getSyncid(),null);
		try {
			while (cursor.moveToNext()) {
				publicRunEntry.setId(cursor.getLong(0));
			}
		} catch (Exception e) {
			Log.e("error","fehler bei sql:",e );
		} finally {
			try {
				cursor.close();
			} catch (Exception e) {
				Log.e("error", "Fehler", e);
			}
		}
		// ACTIVE entries are inserted or updated. Any other state goes to deletePublicRunEntry,
		// which does nothing when no local row was found and the id is 0.
		if (publicRunEntry.getSyncState() == SyncState.ACTIVE){
			persistPublicRunEntry( publicRunEntry);			
		}else {
			deletePublicRunEntry( publicRunEntry);					
		}
	}
	
	public void persistPublicRunEntry( PublicRunEntryDb publicRunEntry ) {
		// Starts the lock-retry counter at 0.
		persistPublicRunEntry( publicRunEntry,0);
	}
	public void persistPublicRunEntry( PublicRunEntryDb publicRunEntry,  int lockcounter) {
		if (publicRunEntry != null) {
			try {
				String sqlString;
				// An id of 0 means the row is new and is inserted; any other id updates that row.
				// Parameters 1 to 8 are bound in the same column order for both statements.
				if (publicRunEntry.getId() == 0) {
					sqlString = "insert into publicRunentry ( lastupdate,syncstate,syncid,longitude,latitude, runid,createdate,  runsyncid ) values (?,?,?,?,?,?,?,?)";
				} else {
					sqlString = "update publicRunentry   set lastupdate = ? ,       syncstate = ?,        syncid = ?,        longitude = ?,        latitude = ?,        runid = ?,        createdate = ?,        runsyncid = ?   "
							+ "where _id = " + publicRunEntry.getId();
				}
				
				SQLiteStatement stmt = sqliteDb.compileStatement(sqlString);
				try {
				 // A null lastupdate, createDate or syncState throws here. The statement is still
				 // closed, nothing is written, and the generic catch logs the error.
				 stmt.bindLong(1, publicRunEntry.getLastupdate().getTime());
				 stmt.bindString(2, publicRunEntry.getSyncState().name());
				 stmt.bindLong(3, publicRunEntry.getSyncid());
				 stmt.bindDouble(4, publicRunEntry.getLongitude());
				 stmt.bindDouble(5, publicRunEntry.getLatitude());
				 stmt.bindLong(6, publicRunEntry.getRunId());
				 stmt.bindLong(7, publicRunEntry.getCreateDate().getTime());
				 stmt.bindLong(8, publicRunEntry.getRunsyncid());
				stmt.execute();
				} finally {
					stmt.close();
				}
				// Reads the new row's id through getLastRowid and stores it on the entity, so a
				// later persist of the same object updates the row instead of inserting it again.
				if (publicRunEntry.getId() == 0 )
					publicRunEntry.setId(getLastRowid());

			} catch (SQLiteException e) {
				// "code 5" is SQLITE_BUSY: database locked, retry a few times
				if (e.getMessage().contains("code 5") && lockcounter < 3){
					try {
						// Attempts with lockcounter 0, 1 and 2 sleep 500 ms and recurse, giving at
						// most four tries. Each failed try is logged, including those that were
						// retried.
						Thread.sleep(500);
					} catch (InterruptedException e1) {
						// do nothing
					}
					persistPublicRunEntry(publicRunEntry,lockcounter + 1);
				}
					Log.i("error","Fehler: lockcounter"+lockcounter+"Message: "+e.getMessage());
			
			}catch (Exception e) {
				Log.i("error","Fehler",e);
			}
		}
	}

	
	public List<PublicRunEntry> getLastPublicRunEntryList() {
		List<PublicRunEntry> publicRunEntryList = new ArrayList<PublicRunEntry>() ;

		// The highest runid in the table stands for the latest run. When the table is empty it
		// reads as 0 and an empty list is returned.
		long maxRunId = getRunId(true);

		if (maxRunId > 0)
			publicRunEntryList = getPublicRunEntryList(maxRunId);

		return publicRunEntryList;
	}

	public void deletePublicRunEntries( PublicRun publicRun ) {
		if (publicRun != null && publicRun.getId() > 0){
			// Uses the run's in-memory entry list, not the table. Forcing each entry to DELETED
			// makes deletePublicRunEntry remove the row outright instead of marking it. Entries
			// with id 0 are skipped by that method.
			List<PublicRunEntry> publicRunEntryList = publicRun.getRunEntryList();
			for (PublicRunEntry publicRunEntry : publicRunEntryList){
				publicRunEntry.setSyncState(SyncState.DELETED);
				deletePublicRunEntry( publicRunEntry);
				
			}
		}
		return;
	}

	
	public void deletePublicRunEntry( PublicRunEntryDb publicRunEntry ) {
		if (publicRunEntry != null && publicRunEntry.getId() > 0) {
			try {
				String sqlString;

				// Rows in state LOCAL, DELETED or LOCAL_INVALID are removed. Every other state is
				// kept as LOCAL_DELETED, which getSynchronizePublicRunEntryList then picks up.
				if (publicRunEntry.getSyncState() ==  SyncState.LOCAL 
						|| publicRunEntry.getSyncState() ==  SyncState.DELETED
						|| publicRunEntry.getSyncState() ==  SyncState.LOCAL_INVALID){
					sqlString = "delete from publicrunentry where _id = " + publicRunEntry.getId();
				}
				else {
					sqlString = "update publicRunentry set syncstate = '" + SyncState.LOCAL_DELETED.name()
							+ "' where _id = " + publicRunEntry.getId();
				}
				
				SQLiteStatement stmt = sqliteDb.compileStatement(sqlString);
				stmt.execute();
				stmt.close();
			}catch (Exception e) {
				Log.i("error","Fehler",e);
			}
		}
	}

	
	public void deleteOld() {

		List<PublicRunEntryDb> publicRunEntryList = new ArrayList<PublicRunEntryDb>();

	}

	private void createPublicRunEntryTable() {
		try {
			// Dropping a table that does not exist throws, and that error is ignored.
			sqliteDb.execSQL("drop table publicrunentry");
		} catch (Exception e) {
		}

		// The date columns hold epoch milliseconds, because the persist code binds getTime()
		// values into them. The indexes created below cover each column used in lookups and
		// ordering.
		sqliteDb.execSQL("create table publicrunentry " + " (_id integer primary key autoincrement," + // Int: 0
				"   lastupdate DATE , " +
				"  syncid integer , " +
				"  runid integer , " +
				"  syncstate text," + // String
				"  longitude REAL," +
				"  latitude REAL , " +
				"  createdate DATE," +
				"  runsyncid integer )"
		);
		
		sqliteDb.execSQL("create index i_publicRunentry_lastupdate on publicrunentry (lastupdate) ");
		sqliteDb.execSQL("create index i_publicRunentry_syncid on publicrunentry (syncid) ");
		sqliteDb.execSQL("create index i_publicRunentry_runid on publicrunentry (runid) ");
		sqliteDb.execSQL("create index i_publicRunentry_runsyncid on publicrunentry (runsyncid) ");
		sqliteDb.execSQL("create index i_publicRunentry_createdate on publicRunentry (createdate) ");
		

	}


	public long getRunId(boolean isMax) {
		long runid = 0;
		String minMaxQualifier = "min";

		if (isMax)
			minMaxQualifier = "max";

		// Runs min or max over the runid of every entry. On an empty table the aggregate is NULL
		// and is read as 0.
		String sqlString = " select " + minMaxQualifier + "(runid)  from publicrunentry ";
		Cursor cursor = null;
		try {
			cursor = sqliteDb.rawQuery(sqlString, null);
			if (cursor.moveToNext()) {
				runid = cursor.getLong(0);
			}
		} catch (Exception e) {
			Log.e("error","fehler bei sql: "+sqlString,e );
		} finally {
			try {
				cursor.close();
			} catch (Exception e) {
				Log.e("error", "Fehler", e);
			}
		}
		return runid;
	}

	public long getNewRunId() {
		// Returns one more than the highest runid, or 1 when the table is empty.
		return getRunId(true) + 1;

	}


	public long getSynchronizeDate() {
		long lastupdate = 0;
		// Takes the newest lastupdate among ACTIVE, DBSYNCHRONIZED and SYNCHRONIZED rows and adds
		// 2000 ms. For example, 1000 becomes 3000, and an empty result becomes 2000.
		String sqlString = " select max(lastupdate)  from publicrunentry  "
				+ " where syncstate in ('" + SyncState.ACTIVE + "','" + SyncState.DBSYNCHRONIZED + "','"
				+ SyncState.SYNCHRONIZED + "') ";
		Cursor cursor = null;
		try {
			cursor = sqliteDb.rawQuery(sqlString, null);
			if (cursor.moveToNext()) {
				lastupdate = cursor.getLong(0)+2000;
			}
		} catch (Exception e) {
			Log.e("error","fehler bei sql: "+sqlString,e );
		} finally {
			try {
				cursor.close();
			} catch (Exception e) {
				Log.e("error", "Fehler", e);
			}
		}
		return lastupdate;
	}

	@Override
	protected void checkTables() {
		boolean toCreate = false;
		String sqlString = " Select count(*) from (select _id, lastupdate,syncstate,syncid,longitude,latitude, runid,createdate,  runsyncid  from publicrunentry) ";
		Cursor cursor = null;
		try {
			cursor = sqliteDb.rawQuery(sqlString, null);
			cursor.moveToFirst();
			cursor.getInt(0);
		} catch (Exception e) {
			toCreate = true;
		} finally {
			try {
				cursor.close();
			} catch (Exception e) {
			}
		}
		if (toCreate)
			createPublicRunEntryTable();
	}


	
}
