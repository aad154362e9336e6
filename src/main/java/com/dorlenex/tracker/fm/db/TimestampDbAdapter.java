/*
 * Keeps a single Timestamp object as a JSON string in the jsontimestamp table of the TIMESTAMP
 * database. persistTimestamp serializes the entity with its toJson and always writes row _id 1.
 * getTimestamp reads the first row back through Gson.
 */
package com.dorlenex.tracker.fm.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.google.gson.Gson;
import com.dorlenex.tracker.fm.entities.Timestamp;

public class TimestampDbAdapter
        extends BaseDbAdapter
{
    public TimestampDbAdapter()
    {
        super(BaseDbAdapter.DB.TIMESTAMP);
    }


    public static TimestampDbAdapter getInstance(Context context) {
        TimestampDbAdapter controller = new TimestampDbAdapter();
        controller.open(context);
        return controller;
    }


    /**
     * Returns a new default Timestamp on any failure: a missing table, no stored row, or JSON that
     * Gson cannot parse. It does not call checkTables, so a read before the first persist simply
     * yields the default.
     */
    public Timestamp getTimestamp() {
        Timestamp timestamp = new Timestamp();

        String sqlString = "select json  from jsontimestamp ";
        Cursor localCursor = null;


        try {
            localCursor = sqliteDb.rawQuery(sqlString, null);
            localCursor.moveToFirst();
            int idx = 0;
            String json = localCursor.getString(idx++);
            Gson gson = new Gson();
            timestamp = gson.fromJson(json, Timestamp.class);
        }
        catch (Exception e) {
            timestamp = new Timestamp();
        }
        finally {
            try {
                localCursor.close();
            }
            catch (Exception e2) {
                Log.e("error","Fehler",e2);
            }
        }
        return timestamp;
    }




    public void persistTimestamp(Timestamp timestampEntity)
    {
        try {
            checkTables();
            // Insert or replace on the fixed key 1 overwrites the previous value, so this code
            // never adds a second row.
            String sqlString = "insert or replace into jsontimestamp ( _id, json )"
                            +"values (1, ?)";

            SQLiteStatement stmt = sqliteDb.compileStatement(sqlString);

            try {
                stmt.bindString(1, timestampEntity.toJson());
                stmt.execute();
            }
            finally {
                // Closes the statement even when binding or execution throws; the outer catch then
                // logs the error.
                stmt.close();
            }
        }
        catch (Exception e) {
            Log.i("error","Fehler",e);
        }
    }


    /**
     * Probes for the json column; if the query fails, the table is dropped and recreated empty.
     */
    protected void checkTables()
    {
        String sqlString = " Select count(*) from (select json  from jsontimestamp) ";
        boolean createDB = false;
        Cursor localCursor = null;
        try
        {
            localCursor = sqliteDb.rawQuery(sqlString,  null);
            localCursor.moveToFirst();
            localCursor.getInt(0);
        }
        catch (Exception e)
        {
            createDB = true;
        }

        finally {
            try {
                localCursor.close();
            }
            catch (Exception e) {
            }
        }
        if (createDB)
            createTimestamp();
    }

    private void createTimestamp()
    {
        try {
            sqliteDb.execSQL("drop table jsontimestamp");
        }
        catch (Exception exception)
        {
        }
        sqliteDb.execSQL("create table jsontimestamp "
                                +" ( _id integer primary key ,    json text )");
    }
}
