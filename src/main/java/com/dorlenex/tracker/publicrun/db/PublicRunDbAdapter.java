/*
 * Reads and writes the SQLite publicrun table through the sqliteDb and context it inherits from
 * TrackerDbAdapter. Each row's syncstate decides whether the row is listed for display, queued for
 * upload, physically deleted or only marked LOCAL_DELETED. Queries are built by string
 * concatenation. On failure the read methods log the error, or in getPublicRunId stay silent, and
 * return an empty list, a partly filled object or 0. persistPublicRunFromSync maps a server syncid
 * to the local _id and then inserts, updates or deletes the row. Run entries are loaded and
 * deleted through PublicRunEntryDbAdapter, and checkTables rebuilds the table when a probe query
 * over all its columns fails.
 */
package com.dorlenex.tracker.publicrun.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.dorlenex.tracker.entities.LastLocation;
import com.dorlenex.tracker.entities.SyncDB;
import com.dorlenex.tracker.fm.db.TrackerDbAdapter;
import com.dorlenex.tracker.publicrun.entities.PublicRun;
import com.dorlenex.tracker.publicrun.entities.PublicRunDb;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PublicRunDbAdapter extends TrackerDbAdapter {
	
	/**
	 * Returns an adapter that is already open, so the caller owns it and must close it.
	 */
	public static PublicRunDbAdapter getInstance(Context context) {
		PublicRunDbAdapter db =  new PublicRunDbAdapter();
		db.open(context);
		return db;
	}
	
	/**
	 * Collects runs with pending local changes (LOCAL, LOCAL_DELETED, LOCAL_UPDATED), oldest
	 * lastupdate first, and loads each one in full with one extra query per id.
	 */
	public List<PublicRunDb> getSynchronizePublicRunList() {
		List<PublicRunDb> publicRunList = new ArrayList<PublicRunDb>();
		String sqlString = "select _id from publicrun  where syncstate  "
				+ "in "
				+ " (" 
				+  "'" + SyncDB.SyncState.LOCAL + "',"
				+  "'" + SyncDB.SyncState.LOCAL_DELETED + "',"
				+  "'" + SyncDB.SyncState.LOCAL_UPDATED+ "'"
				+ ") order by lastupdate asc";

		Cursor cursor = null;
		try {
			cursor = sqliteDb.rawQuery(sqlString, null);
	        while (cursor.moveToNext()) {
	        	PublicRunDb publicRun = getPublicRun(cursor.getInt(0));
	        	publicRunList.add(publicRun);
	        }        
		} catch (Exception e) {
			Log.e("error","fehler bei sql: " + sqlString,e);
		} finally {
			try {
				// The cursor is null if rawQuery threw; the resulting exception is caught here and
				// only logged.
				cursor.close();
			} catch (Exception ex) {
				Log.e("error", "Fehler",ex);
			}
		}
		return publicRunList;
	}
	
	public List<PublicRun> getPublicRunList(LastLocation lastLocation) {
		List<PublicRun> publicRunList = new ArrayList<PublicRun>();

		// Longitude degrees shrink with latitude, so the squared longitude difference is scaled by
		// cos²(lat). At latitude 60, cos is 0.5 and fudge is 0.25, so a 1° longitude gap weighs a
		// quarter as much as a 1° latitude gap.
		double fudge = Math.pow(Math.cos(Math.toRadians(lastLocation.getLatitude())),2);
		
		// Returns up to 200 runs nearest to the location, ordered by squared scaled degree
		// distance, leaving out DELETED and LOCAL_DELETED rows.
		String sqlString = "select _id from publicrun where syncstate not in  "
				+ "(" 
				+  "'" + SyncDB.SyncState.DELETED + "',"
				+  "'" + SyncDB.SyncState.LOCAL_DELETED + "'"
				+ ") "
				+ " order by (("+lastLocation.getLatitude()+" - latitude) * ("+lastLocation.getLatitude()+" - latitude)  + ("+lastLocation.getLongitude()+" - longitude) * ("+lastLocation.getLongitude()+" - longitude)  * "+ fudge + ") "
				+ " limit 200";

		Cursor cursor = null;
		try {
			cursor = sqliteDb.rawQuery(sqlString, null);
	        while (cursor.moveToNext()) {
	        	PublicRun publicRun = getPublicRun(cursor.getInt(0));
	        	publicRunList.add(publicRun);
	        }        
		} catch (Exception e) {
			Log.e("error","fehler bei sql: " + sqlString,e);
		} finally {
			try {
				cursor.close();
			} catch (Exception ex) {
				Log.e("error", "Fehler",ex);
			}
		}
		return publicRunList;
	}

	/**
	 * When no row has this id, getLong throws on the empty cursor; the error is logged and the
	 * new, unfilled PublicRun is returned.
	 */
	public PublicRun getPublicRun(long id) {
		PublicRun publicRun = new PublicRun();
		String sqlString = "select " 
                + " _id, "
	            + " lastupdate,"
	            + "syncstate,"
	            + "syncid,"
                + "longitude,"
                + "latitude, "
	            + " distance,"
                + "createdate, "
                + " title, "
                + "description,"
                + "voting"
                + " from publicrun  " 
                + " where _id = " + id;

		Cursor cursor = null;
		try {
			cursor = sqliteDb.rawQuery(sqlString, null);
	        cursor.moveToFirst();
	        publicRun.setId(cursor.getLong(0));
	        // Both date columns hold epoch milliseconds and are turned back into Date here.
	        publicRun.setLastupdate(new Date(cursor.getLong(1)));
	        String stateString = cursor.getString(2);
	        // A null or empty state string leaves the sync state unset rather than letting valueOf
	        // throw.
	        if (stateString!=null&&stateString.length()>0) {
	        	publicRun.setSyncState(SyncDB.SyncState.valueOf(stateString));
	        }
	        publicRun.setSyncid(cursor.getLong(3));
	        publicRun.setLongitude(cursor.getDouble(4));
			publicRun.setLatitude(cursor.getDouble(5));
			publicRun.setDistance(cursor.getLong(6));
	        publicRun.setCreateDate(new Date(cursor.getLong(7)));
			publicRun.setTitle(cursor.getString(8));
			publicRun.setDescription(cursor.getString(9));
			publicRun.setVoting(cursor.getInt(10));
		} catch (Exception e) {
			Log.e("error","fehler bei sql: " + sqlString,e);
		} finally {
			try {
				cursor.close();
			} catch (Exception ex) {
				Log.e("error", "Fehler",ex);
			}
		}
		return publicRun;
	}
	
	/**
	 * Looks for an exact match on coordinates and distance among LOCAL, DBSYNCHRONIZED and
	 * LOCAL_UPDATED rows; when nothing matches, the exception is swallowed and 0 is returned.
	 */
	public long getPublicRunId(Double longitude, Double latitude, long distance) {
		long runid = 0;
		String sqlString = "select _id from publicrun  " 
                + " where longitude = " + longitude 
                + " and latitude = " + latitude
                + " and distance = " + distance
                + " and syncstate " + " in "
				+ "(" 
				+  "'" + SyncDB.SyncState.LOCAL + "',"
				+  "'" + SyncDB.SyncState.DBSYNCHRONIZED + "',"
				+  "'" + SyncDB.SyncState.LOCAL_UPDATED+ "'"
				+ ")";
		Cursor cursor = null;
		try {
			cursor = sqliteDb.rawQuery(sqlString, null);
			cursor.moveToFirst();
			runid = cursor.getLong(0);
		} catch (Exception e) {
		} finally {
			try {
				cursor.close();
			} catch (Exception ex) {
				Log.e("error", "Fehler",ex);
			}
		}
		return runid;
	}

	/**
	 * Entries are fetched only when a real row was found (id > 0); otherwise the bare object from
	 * getPublicRun is returned.
	 */
	public PublicRun getPublicRunWithEntries(long id) {
		PublicRun publicRun = getPublicRun(id);
		if (publicRun.getId() > 0) {
			PublicRunEntryDbAdapter db = PublicRunEntryDbAdapter.getInstance(context);
			publicRun.setRunEntryList(db.getPublicRunEntryList(id));
		}
		return publicRun;
	}
	
	/**
	 * Gives the highest _id in the table, or 0 when the query fails.
	 */
	public long getLastPublicRunId() {
		long publicRunId = 0;
		String sqlString = "select  max(_id) from publicrun ";

		Cursor cursor = null;
		try {
			cursor = sqliteDb.rawQuery(sqlString, null);
	        cursor.moveToFirst();
	    	publicRunId = cursor.getLong(0);
		} catch (Exception e) {
			Log.e("error","fehler bei sql: " + sqlString,e);
		} finally {
			try {
				cursor.close();
			} catch (Exception ex) {
				Log.e("error", "Fehler",ex);
			}
		}
		return publicRunId;
	}

	/**
	 * Finds the local row for the server's syncid; if several rows share it, the last one read
	 * wins, and 0 means no row exists.
	 */
	public void persistPublicRunFromSync(PublicRunDb publicRun) {
		long id = 0;
		Cursor cursor = sqliteDb.rawQuery("select _id from publicrun  where syncid = " + publicRun.getSyncid(),null);        
		try {

	        while (cursor.moveToNext()) {
	            id = cursor.getLong(0);
	        }        
		} catch (Exception e) {
			Log.e("error","fehler bei sql:",e);
			id = 0;
		} finally {
			try {
				cursor.close();
			} catch (Exception ex) {
				Log.e("error", "Fehler",ex);
				id = 0;
			}
		}
		
		publicRun.setId(id);
		
		// An ACTIVE run is inserted when id is 0 and updated otherwise; any other state goes to
		// deletePublicRun, which does nothing for id 0.
		if (publicRun.getSyncState()==SyncDB.SyncState.ACTIVE) {
			persistPublicRun(publicRun);
		} else {
			deletePublicRun(publicRun);
		}
	}
	
	public void persistPublicRun(PublicRunDb publicRun) {
		persistPublicRun(publicRun,0);
	}


	/**
	 * lockCounter counts retries after a busy database error and stops them after three.
	 */
	public void persistPublicRun(PublicRunDb publicRun,int lockCounter) {
		if (publicRun == null) {
			return;
		}
		try {
			String sql;
			if (publicRun.getId() == 0) {
				sql = "insert into publicrun ( lastupdate,syncstate,syncid,longitude,latitude, distance,createdate, title, description,voting ) " +
						"values (?,?,?,?,?,?,?,?,?,?)";
			} else {
				sql = "update publicrun set " +
						" lastupdate = ? , " +
						"      syncstate = ?,  " +
						"      syncid = ?,  " +
						"      longitude = ?,  " +
						"      latitude = ?,  " +
						"      distance = ?,  " +
						"      createdate = ?,  " +
						"      title = ?,  " +
						"      description = ?,  " +
						"      voting = ? " +	
						" where _id = " + publicRun.getId();
			}
			SQLiteStatement stmt = sqliteDb.compileStatement(sql);
			try {
			// Binding order must match the column order in both the insert and the update. The
			// dates, sync state, title and description must be non-null, or binding throws and the
			// generic catch only logs it.
			stmt.bindLong(1, publicRun.getLastupdate().getTime());
			stmt.bindString(2, publicRun.getSyncState().name());
			stmt.bindLong(3, publicRun.getSyncid());
			stmt.bindDouble(4, publicRun.getLongitude());
			stmt.bindDouble(5, publicRun.getLatitude());
			stmt.bindLong(6, publicRun.getDistance());
			stmt.bindLong(7, publicRun.getCreateDate().getTime());
			stmt.bindString(8, publicRun.getTitle());
			stmt.bindString(9, publicRun.getDescription());
			stmt.bindLong(10, publicRun.getVoting());
			stmt.execute();
			if (publicRun.getId() == 0) {
				// A fresh insert gets its new rowid written back into the passed object, so
				// callers can see the assigned _id.
				publicRun.setId(getLastRowid());
			}
			} finally {
				stmt.close();
			}
			
		} catch (SQLiteException locked) {
			// retry a few times while the database is busy
			if (locked.getMessage().contains("code 5") && lockCounter < 3) {
				// Each retry waits 500 ms, so there are at most four attempts in all; the log line
				// below runs after every failed attempt, even when a later retry succeeds.
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
				}
				persistPublicRun(publicRun,lockCounter +1);
			}
			Log.i("error","Fehler: lockcounter"+lockCounter+"Message: " + locked.getMessage());
		}
		catch (Exception e) {
			Log.i("error","Fehler",e);
		}
	}
	
	/**
	 * The run's entries are removed first for any state. The run row itself is then deleted for
	 * LOCAL, DELETED or LOCAL_INVALID; any other state is only marked LOCAL_DELETED, which the
	 * upload list includes and the display list excludes.
	 */
	public void deletePublicRun(PublicRunDb publicRun) {
		if (publicRun != null && publicRun.getId() > 0) {
			PublicRunEntryDbAdapter db = PublicRunEntryDbAdapter.getInstance(context);
			PublicRun publicRunTmp = getPublicRunWithEntries(publicRun.getId());
			db.deletePublicRunEntries(publicRunTmp);

			try {
				String sql;
				if (publicRun.getSyncState()==SyncDB.SyncState.LOCAL||publicRun.getSyncState()==SyncDB.SyncState.DELETED||publicRun.getSyncState()==SyncDB.SyncState.LOCAL_INVALID) {
					sql = "delete from publicrun where _id = " + publicRun.getId();
				} else {
					sql = "update publicrun set syncstate = '" + SyncDB.SyncState.LOCAL_DELETED.name() +"' where _id = " + publicRun.getId();
				}
				SQLiteStatement stmt = sqliteDb.compileStatement(sql);
				try {
					stmt.execute();
				} finally {
					stmt.close();
				}
			} catch (Exception e) {
				Log.i("error","Fehler",e);
			}
			
		}
	}

	public void deleteOld() {
		List<Long> idList = new ArrayList<Long>();
	}
	
	/**
	 * Drops any existing table first and ignores the error if there is none, so every stored run
	 * is lost before the table and its indexes are created again.
	 */
	private void createPublicRunTable() {
		try {
			sqliteDb.execSQL("drop table publicrun");
		} catch (Exception  e) {
		}
		sqliteDb.execSQL("create table publicrun " +
				" (" +
				"_id integer primary key autoincrement, " +
				"   lastupdate DATE , " +
				"  syncid integer , " +
				"  distance integer , " +
				"  syncstate text, " +
				"  longitude REAL, " +
				"  latitude REAL , " +
				"  createdate DATE, " +
				"  title text, " +
				"  description text, " +
				"  voting integer" +
				" )"
		);
		sqliteDb.execSQL("create index i_publicrun_lastupdate on publicrun (lastupdate) ");
		sqliteDb.execSQL("create index i_publicrun_syncid on publicrun (syncid) ");
		sqliteDb.execSQL("create index i_publicrun_distance on publicrun (distance) ");
		sqliteDb.execSQL("create index i_publicrun_longitude on publicrun (longitude) ");
		sqliteDb.execSQL("create index i_publicrun_latitude on publicrun (latitude) ");
		sqliteDb.execSQL("create index i_publicrun_createdate on publicrun (createdate) ");
	}


	/**
	 * Returns the newest lastupdate among synced states (ACTIVE, DBSYNCHRONIZED, SYNCHRONIZED)
	 * plus 2000 ms, for example 1000 becomes 3000; it returns 0 if the query fails.
	 */
	public long getSynchronizeDate() {
		long lastupdate = 0;
		String sqlString = " select max(lastupdate)  from publicrun  "
				+ " where syncstate " + " in "
				+ "(" 
				+  "'" + SyncDB.SyncState.ACTIVE + "',"
				+  "'" + SyncDB.SyncState.DBSYNCHRONIZED + "',"
				+  "'" + SyncDB.SyncState.SYNCHRONIZED + "'"
				+ ") ";
		Cursor cursor = null;
		try {
			cursor = sqliteDb.rawQuery(sqlString, null);
	        if (cursor.moveToNext()) {
	        	lastupdate = cursor.getLong(0) + 2000;
	        }        
		} catch (Exception e) {
			Log.e("error","fehler bei sql: " + sqlString,e);
			lastupdate = 0;
		} finally {
			try {
				cursor.close();
			} catch (Exception ex) {
				Log.e("error", "Fehler",ex);
			}
		}
		return lastupdate;
	}
	
	/**
	 * 
	 * Überprüft die lokalen Tabellen und erstellt sie gegebenenfalls
	 */
	@Override
	protected void checkTables() {
		// Selects every expected column, so a missing table or a missing column makes the query
		// throw and sets toCreate.
		String sqlString = " Select count(*) from (select " 
                + " _id, "
	            + " lastupdate,"
	            + "syncstate,"
	            + "syncid,"
                + "longitude,"
                + "latitude, "
	            + " distance,"
                + "createdate, "
                + " title, "
                + "description,"
                + "voting"
                + "  from publicrun" 
                + ") ";
		Cursor cursor = null;
		boolean toCreate = false;
		try {
			cursor = sqliteDb.rawQuery(sqlString, null);
	        cursor.moveToFirst();
	        cursor.getInt(0);
		} catch (Exception e) {
			toCreate = true;
		} finally {
			try {
				cursor.close();
			} catch (Exception ex) {
			}
		}
		if (toCreate) {
			createPublicRunTable();
		}
	}

}
