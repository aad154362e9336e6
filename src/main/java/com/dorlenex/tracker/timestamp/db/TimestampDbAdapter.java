/*
 * Keeps small markers in a SQLite table named timestamp, each row tagged with a Type. A
 * media-update stamp is checked against a three-minute window, and release-info rows are keyed by
 * version number. The media methods first call initTimestamp, which recreates the table when it is
 * absent or lacks expected columns, then run plain SQL on the inherited sqliteDb. A missing row is
 * detected by the exception thrown when a column is read from an empty cursor.
 */
package com.dorlenex.tracker.timestamp.db;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.dorlenex.tracker.fm.db.TrackerDbAdapter;

import java.util.Calendar;

public class TimestampDbAdapter extends TrackerDbAdapter {
	
	
	/**
	 * Returns a new adapter, already opened on the given context, on each call; no instance is
	 * shared.
	 */
	public static TimestampDbAdapter getInstance(Context context) {
		TimestampDbAdapter db = new TimestampDbAdapter();
		db.open(context);
		return db;
	}
	
	public void setUpdateMedia() {
		initTimestamp();
    	try {
           // Deleting before inserting inside one transaction leaves a single UMEDIA row stamped
           // with the current time in milliseconds.
           String sqlString = "delete from timestamp  where type = '" + Type.UMEDIA.toString() + "' ";
		   sqliteDb.beginTransaction();
		   sqliteDb.execSQL(sqlString);
		   sqlString = "insert into timestamp (type,timestamp) values ('" + Type.UMEDIA.toString() + "'," + Calendar.getInstance().getTimeInMillis() + ") ";
		   sqliteDb.execSQL(sqlString);
		   sqliteDb.setTransactionSuccessful();
		   sqliteDb.endTransaction();
		} catch (Exception e) {
		   Log.e("error","UpdateFehler",e);
		}
	}
	
	public void clearUpdateMedia() {
		initTimestamp();
    	try {
           String sqlString = "delete from timestamp  where type = '" + Type.UMEDIA.toString() + "' ";
		   sqliteDb.beginTransaction();
		   sqliteDb.execSQL(sqlString);
		   sqliteDb.setTransactionSuccessful();
		   sqliteDb.endTransaction();
		} catch (Exception e) {
		   Log.e("error","UpdateFehler",e);
		}
	}
	
	public boolean isUpdateMedia() {
		initTimestamp();
		boolean isUpdateMedia = false;
		// Three minutes in milliseconds. With a stamp at 10:00:00, a check at 10:02:30 finds the
		// row and returns true, while a check at 10:03:01 finds none.
		long minusMin    = 60000 * 3 ;
		long compareTime = Calendar.getInstance().getTimeInMillis() - minusMin;
		Cursor cursor = null;
	    try {
	       String sqlString = " select timestamp "  + 
	                          " from timestamp " + 				
		   				      " where type = '" + Type.UMEDIA.toString() + "' and timestamp > " + compareTime;
		    cursor = sqliteDb.rawQuery(sqlString,null);
		    cursor.moveToFirst();
			// On an empty cursor this read throws, so the flag below is set only when a recent row
			// exists.
			long timestamp = cursor.getLong(0);
			isUpdateMedia = true;
		 } catch (Exception e) {
		 } finally {
		 	try {cursor.close();} catch (Exception e) {}
		 }  
		return isUpdateMedia;
	}
	
	
	@Override
	protected void checkTables() {
	}  
	
	
	
	public void initTimestamp() {
		Cursor cursor = null;
		 try {
			 // Naming every expected column makes the query fail when the table is missing or has
			 // an older layout. The catch then drops and recreates the table, discarding any
			 // stored rows.
			 String sqlString = "select count(*) from  (select type,key1,key2,key3,key4,key5,timestamp,lastupdate from timestamp) ";
		     cursor = sqliteDb.rawQuery(sqlString,null);
		     cursor.moveToFirst();
			 int minRows = cursor.getInt(0);
		} catch (Exception e) {
			try {sqliteDb.execSQL("drop table timestamp");} catch (Exception ex) {}
			try {
				sqliteDb.execSQL("create table timestamp  ( _id integer primary key autoincrement,     type text not null,    key1 text,key2 text,key3 text,key4 text,key5 text,    timestamp integer, lastupdate )");
			} catch (Exception ex) {
				Log.e("error","error",ex);
			}
		} finally {
			try {cursor.close();} catch (Exception e) {}
		}
	}
	
	
	public boolean firstVersionCall(int version) {
		boolean isUpdatedOrNotStoredTimestamp = false;
		Cursor cursor = null;
		 try {
		 String sqlString = " select key1 "  + 
	                          " from timestamp " + 				
		   				      " where type = '" + Type.RELINFO.toString() + "' and key1 = '" + version + "' ";
		     cursor = sqliteDb.rawQuery(sqlString,null);
		     cursor.moveToFirst();
			 // This read succeeds only if this version is already recorded, which leaves the
			 // result false. Otherwise the catch inserts the version and returns true, and it also
			 // returns true when that insert fails.
			 String dateString = cursor.getString(0);
		} catch (Exception e) {
			try {
				initTimestamp();
				sqliteDb.execSQL("insert into timestamp (type,key1,timestamp) values ('" + Type.RELINFO.toString() + "','" + version+ "'," + Calendar.getInstance().getTimeInMillis() + ") ");
				isUpdatedOrNotStoredTimestamp = true;
			} catch (Exception ex) {
				 isUpdatedOrNotStoredTimestamp= true;
			}
		} finally {
			try {cursor.close();} catch (Exception e) {}
		}
		return isUpdatedOrNotStoredTimestamp;
	}
	
	public int getVersion() {
		int version = 0;
		Cursor cursor = null;
		 try {
		 String sqlString = " select key1 "  + 
	                          " from timestamp " + 				
		   				      " where type = '" + Type.RELINFO.toString() + "'";
		     cursor = sqliteDb.rawQuery(sqlString,null);
		     cursor.moveToFirst();
			 String dateString = cursor.getString(0);
			 // Reads key1 of the first RELINFO row the query returns; no row, or a non-numeric
			 // key, leaves the result at 0.
			 version = Integer.parseInt(dateString);
		} catch (Exception e) {
	
		} finally {
			try {cursor.close();} catch (Exception e) {}
		}
		return version;
	}
	
	
	public enum Type {
		SLEEP, FM, RELINFO, UMEDIA
	}

}
