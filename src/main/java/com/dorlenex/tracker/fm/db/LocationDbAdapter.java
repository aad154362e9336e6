/*
 * Keeps one last known location as JSON in a single-row jsonlocation table of the LOCATION
 * database. open() calls checkTables, which creates the table when a probe query fails.
 * persistLastLocation overwrites row _id 1, and getLastLocation parses the first row with Gson.
 * When there is no row or parsing fails, it returns a zero-valued default with an epoch date and
 * UNKNOWN provider.
 */
package com.dorlenex.tracker.fm.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.google.gson.Gson;
import com.dorlenex.tracker.entities.LastLocation;

import java.util.Date;

public class LocationDbAdapter extends BaseDbAdapter {
	
	
	public LocationDbAdapter() {
		super(DB.LOCATION);
	}

	
	/**
	 * Each call builds and opens a new adapter, while the connection itself comes from the
	 * application cache.
	 */
	public static LocationDbAdapter getInstance(Context context){
		LocationDbAdapter m = new LocationDbAdapter();
		m.open(context);
		return m;
	}	
	
	public LastLocation getLastLocation(){
		LastLocation lastLocation = new LastLocation(0d,0d,0f,new Date(0),true,LastLocation.Status.AUTO,"",new Date(0),LastLocation.Provider.UNKNOWN,0f);


		String sqlString = "select json  from jsonlocation ";
		Cursor cursor = null;

		
		try {
			cursor = sqliteDb.rawQuery(sqlString, null);
			// On an empty table moveToFirst finds no row and getString throws, which leads to the
			// default below.
			cursor.moveToFirst();
			String LastLocationString = cursor.getString(0);

			Gson gson = new Gson();
			lastLocation = gson.fromJson(LastLocationString, LastLocation.class);

			return lastLocation;
		} catch (Exception e) {
			lastLocation = new LastLocation(0d,0d,0f,new Date(0),true,LastLocation.Status.AUTO,"",new Date(0),LastLocation.Provider.UNKNOWN,0f);
		}finally {
			try {
				cursor.close();
			} catch (Exception e) {
				Log.e("error","Fehler",e);
			}			
		}
		
		return lastLocation;
	}


	public void persistLastLocation(LastLocation lastLocation) {
		try {
			checkTables();
			
			
			
			// The fixed _id 1 with insert or replace keeps exactly one row, replacing the previous
			// location.
			String query = "insert or replace into jsonlocation ( _id, json )values (1, ?)";
			SQLiteStatement insert = sqliteDb.compileStatement(query);
			try {
				insert.bindString(1, lastLocation.toJson());
				insert.execute();
			} finally {
				insert.close();
			}

		} catch (Exception e) {
			Log.i("error", "Fehler", e);
		}

		
	}


	@Override
	protected void checkTables() {
		// Fails only when the table or its json column is missing; an empty table still counts 0
		// and is kept.
		String sqlString = " Select count(*) from (select json  from jsonlocation) ";
		Cursor cursor = null;
		boolean toCreate = false;
		try {
			cursor = sqliteDb.rawQuery(sqlString, null);
			cursor.moveToFirst();
			cursor.getInt(0);
			
		} catch (Exception e) {
			toCreate = true;
		}finally {
			try {
				cursor.close();
			} catch (Exception e) {
				
			}			
		}
		if(toCreate){
			createLastLocation();
		}
	}
	
	private void createLastLocation(){
		
		// The drop may fail when no table exists yet; that is ignored so creation still runs.
		try{sqliteDb.execSQL("drop table jsonlocation");}catch(Exception e){}
		sqliteDb.execSQL("create table jsonlocation  ( _id integer primary key ,    json text )");
	}

}
