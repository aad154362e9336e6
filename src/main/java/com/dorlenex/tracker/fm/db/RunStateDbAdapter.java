/*
 * Stores the current run state as JSON in a one-row jsonrunstate table of the RUNSTATE database.
 * It follows the same open, probe and create sequence as the location adapter. getRunState parses
 * the row with Gson and falls back to a new RunState when the table is empty or parsing fails.
 * persistRunState overwrites row 1.
 */
package com.dorlenex.tracker.fm.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.google.gson.Gson;
import com.dorlenex.tracker.run.entities.RunState;

public class RunStateDbAdapter extends BaseDbAdapter {
	
	
	public RunStateDbAdapter() {
		super(DB.RUNSTATE);
	}

	
	public static RunStateDbAdapter getInstance(Context context){
		RunStateDbAdapter m = new RunStateDbAdapter();
		m.open(context);
		return m;
	}	
	public RunState.State getState(){
		return getRunState().getState();
	}
	
	public RunState getRunState(){
		RunState runState = new RunState();


		String sqlString = "select json  from jsonrunstate ";
		Cursor cursor = null;

		
		try {
			cursor = sqliteDb.rawQuery(sqlString, null);
			cursor.moveToFirst();
			String runStateString = cursor.getString(0);

			Gson gson = new Gson();
			runState = gson.fromJson(runStateString, RunState.class);

			return runState;
		} catch (Exception e) {
			runState = new RunState();
		}finally {
			try {
				cursor.close();
			} catch (Exception e) {
				Log.e("error","Fehler",e);
			}			
		}
		
		return runState;
	}

	/**
	 * Builds a new RunState holding only the given state, so the other stored fields are replaced
	 * by a new RunState's values rather than kept.
	 */
	public void persistState(RunState.State status){
		RunState runState = new RunState();
		runState.setState(status);
		persistRunState(runState);
	}
	

	public void persistRunState(RunState runState) {
		try {
			// Checked before each write so a missing table is rebuilt first; any failure is logged
			// and the write dropped.
			checkTables();
			
			
			
			String query = "insert or replace into jsonrunstate ( _id, json )values (1, ?)";
			SQLiteStatement insert = sqliteDb.compileStatement(query);
			try {
				insert.bindString(1, runState.toJson());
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
		String sqlString = " Select count(*) from (select json  from jsonrunstate) ";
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
			createRunState();
		}
	}
	
	private void createRunState(){
		
		try{sqliteDb.execSQL("drop table jsonrunstate");}catch(Exception e){}
		sqliteDb.execSQL("create table jsonrunstate  ( _id integer primary key ,    json text )");
	}

}
