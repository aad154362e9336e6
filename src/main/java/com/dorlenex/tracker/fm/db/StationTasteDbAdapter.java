/*
 * Stores station taste records in the stationtaste table of the tracker database, each with a sync
 * state used when exchanging records with a remote copy. Reads map a fixed seven-column select
 * onto a StationTaste and turn the syncstate text back into a SyncDB.SyncState. Local writes keep
 * whatever state the caller set, deleteStationTaste turns synced rows into LOCAL_DELETED markers,
 * and getSynchronizeStationTasteList collects rows in local states for upload. Incoming records
 * enter through persistStationTasteFromSync and are matched on syncid. checkTables recreates the
 * table whenever its columns cannot be read, and most SQL errors are logged and swallowed, leaving
 * empty entities, partial lists or zero.
 */
package com.dorlenex.tracker.fm.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.dorlenex.tracker.fm.entities.StationTaste;
import com.dorlenex.tracker.fm.entities.SyncDB;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class StationTasteDbAdapter
        extends TrackerDbAdapter
{

    public StationTasteDbAdapter()
    {
        super();
    }


    /**
     * Each call builds and opens a new adapter; none is cached.
     */
    public static StationTasteDbAdapter getInstance(Context context)
    {
        StationTasteDbAdapter controller = new StationTasteDbAdapter();
        controller.open(context);
        return controller;
    }


    /**
     * Selects only the ids of rows in the three local states, then loads each row through its own
     * getStationTaste query; on an error the rows gathered so far are returned.
     */
    public List<StationTaste> getSynchronizeStationTasteList()
    {

        checkTables();
        List<StationTaste> stationTasteList = new ArrayList<StationTaste>();

        String sqlString = "select _id from stationtaste where syncstate  in ('"
                + SyncDB.SyncState.LOCAL + "','"
                + SyncDB.SyncState.LOCAL_DELETED + "','"
                + SyncDB.SyncState.LOCAL_UPDATED + "')";
        Cursor localCursor = null;
        try {
            localCursor = sqliteDb.rawQuery(sqlString,  null);
            while (localCursor.moveToNext()) {
                StationTaste stationTaste = getStationTaste(localCursor.getLong(0));
                stationTasteList.add(stationTaste);
            }

        }
        catch (Exception e) {
            Log.e("error","fehler bei sql: " + sqlString, e);

        }
        finally {
            try {
                localCursor.close();
            }
            catch (Exception e2) {
                Log.e("error","Fehler",e2);
            }
        }
        return stationTasteList;
           }

    /**
     * With no matching row the first column read throws; the error is logged and a default
     * StationTaste is returned. With several matches only the first is read. This method does not
     * call checkTables.
     */
    public StationTaste getStationTasteFromSyncid(long syncId)
    {
        StationTaste stationTaste = new StationTaste();
        String sqlString = "select _id, lastupdate,syncstate,syncid, speaktext,stationid,stationtasteid    from stationtaste   where syncid = "
                + syncId;
        Cursor localCursor = null;
        try {
            localCursor = sqliteDb.rawQuery(sqlString,  null);
            localCursor.moveToFirst();

            stationTaste.setId(localCursor.getLong(0));
            stationTaste.setLastupdate(new Date(localCursor.getLong(1)));
            stationTaste.setSyncid(localCursor.getLong(3));

            // A null or empty syncstate keeps the entity's default state; an unknown name makes
            // valueOf throw, so only the fields already set survive.
            String syncStateString = localCursor.getString(2);
            if ((syncStateString != null) && (syncStateString.length() > 0))
                stationTaste.setSyncState(SyncDB.SyncState.valueOf(syncStateString));
            stationTaste.setSpeaktext(localCursor.getString(4));
            stationTaste.setStationid(localCursor.getInt(5));
            stationTaste.setStationTasteid(localCursor.getInt(6));
        }
        catch (Exception e) {
            Log.e("error","fehler bei sql: " + sqlString, e);
        }
        finally {
            try {
                localCursor.close();
            }
            catch (Exception e2) {
                Log.e("error","Fehler",e2);
            }
        }
        return stationTaste;
    }



    /**
     * Matches on the stationtasteid column, not _id. Every matching row is copied onto the same
     * object, so the last one read wins, and no match yields a default StationTaste.
     */
    public StationTaste getStationTasteByTaste(int stationTasteId) {
        StationTaste stationTaste = new StationTaste();
        String sqlString = "select _id, lastupdate,syncstate,syncid, speaktext,stationid,stationtasteid from stationtaste  where stationtasteid = "
                + stationTasteId;
        Cursor localCursor = null;
        try {
            localCursor = sqliteDb.rawQuery(sqlString,  null);
            while(localCursor.moveToNext()) {
                stationTaste.setId(localCursor.getLong(0));
                stationTaste.setLastupdate(new Date(localCursor.getLong(1)));
                stationTaste.setSyncid(localCursor.getLong(3));

                String syncStateString = localCursor.getString(2);
                if ((syncStateString != null) && (syncStateString.length() > 0))
                    stationTaste.setSyncState(SyncDB.SyncState.valueOf(syncStateString));
                stationTaste.setSpeaktext(localCursor.getString(4));
                stationTaste.setStationid(localCursor.getInt(5));
                stationTaste.setStationTasteid(localCursor.getInt(6));
            }
        }
        catch (Exception e) {
            // Drops any partly copied fields so that a failure returns a default object.
            stationTaste = new StationTaste();
            Log.e("error","fehler bei sql: " + sqlString, e);

        }
        finally {
            try {
                localCursor.close();
            }
            catch (Exception e2) {
                Log.e("error","Fehler",e2);
            }
        }
        return stationTaste;
    }


    /**
     * Loads by primary key, with the same mapping and the same failure result as
     * getStationTasteFromSyncid.
     */
    public StationTaste getStationTaste(long id)
    {
        StationTaste stationTaste = new StationTaste();
        String sqlString = "select _id, lastupdate,syncstate,syncid, speaktext,stationid,stationtasteid  from stationTaste   where _id = "
                + id;
        Cursor localCursor = null;
        try {
            localCursor = sqliteDb.rawQuery(sqlString,  null);
            localCursor.moveToFirst();
            stationTaste.setId(localCursor.getLong(0));
            stationTaste.setLastupdate(new Date(localCursor.getLong(1)));
            stationTaste.setSyncid(localCursor.getLong(3));

            String syncStateString = localCursor.getString(2);
            if ((syncStateString != null) && (syncStateString.length() > 0))
                stationTaste.setSyncState(SyncDB.SyncState.valueOf(syncStateString));
            stationTaste.setSpeaktext(localCursor.getString(4));
            stationTaste.setStationid(localCursor.getInt(5));
            stationTaste.setStationTasteid(localCursor.getInt(6));
        }
        catch (Exception e) {
            Log.e("error","fehler bei sql: " + sqlString, e);

        }
        finally {
            try {
                localCursor.close();
            }
            catch (Exception e2) {
                Log.e("error","Fehler",e2);
            }
        }
        return stationTaste;
    }

    /**
     * Applies a record received from the remote side. The local _id is taken from the last row
     * found with the same syncid, or 0 if none matches. ACTIVE records are then inserted or
     * updated; any other state goes to deleteStationTaste, which does nothing when no local row
     * matched.
     */
    public void persistStationTasteFromSync(StationTaste stationTasteParam)
    {
        StationTaste stationTaste = stationTasteParam;
        String sqlString = "select _id from stationTaste  where syncid = " + stationTaste.getSyncid();
        long ident = 0;
        // This query sits outside the try, so its failure reaches the caller.
        Cursor localCursor = sqliteDb.rawQuery(sqlString,  null);
        try {
            while(localCursor.moveToNext()) {
                ident = localCursor.getLong(0);
            }
        }
        catch (Exception e) {
            Log.e("error","fehler bei sql:", e);
            ident = 0;
        }
        finally {
            try {
                localCursor.close();
            }
            catch (Exception e2) {
                Log.e("error","Fehler",e2);
                ident = 0;
            }
        }
        // The caller's object is changed in place; any id it carried is replaced.
        stationTaste.setId(ident);
        if (stationTaste.getSyncState() == SyncDB.SyncState.ACTIVE) 
            persistStationTaste( stationTaste);
         else {
            deleteStationTaste(stationTaste);
         }
    }


    /**
     * Id 0 means insert; any other id updates the row with that _id, writing all six data columns.
     * After an insert the id comes from getLastRowid, so a second call on the same object updates
     * instead of adding a duplicate. A null lastupdate, syncstate or speaktext throws before
     * execution; the error is logged at info level and nothing is written.
     */
    public void persistStationTaste( StationTaste stationTaste)
    {
        try
        {
            String sqlString;
            checkTables();
            if (stationTaste.getId() == 0L) {
                sqlString = "insert into stationTaste"
                        + " ( lastupdate,syncstate,syncid, speaktext,stationid,stationtasteid )"
                        + " values (?,?,?,?,?,?)";
            } else {
                sqlString = "update stationTaste"
                        + "   set   lastupdate = ? "
                        + "      ,       syncstate = ?"
                        + "      ,        syncid = ?"
                        + "      ,        speaktext = ?"
                        + "      ,        stationid = ?"
                        + "      ,        stationTasteid = ?"
                        + "   where _id = " + stationTaste.getId();
            }
            SQLiteStatement stmt = sqliteDb.compileStatement( sqlString);
            // Parameters are bound by index, not in line order: index 2 is syncstate and index 3
            // is syncid in both column lists.
            stmt.bindLong(1, stationTaste.getLastupdate().getTime());
            stmt.bindLong(3, stationTaste.getSyncid());
            stmt.bindString(2, stationTaste.getSyncState().name());
            stmt.bindString(4, stationTaste.getSpeaktext());
            stmt.bindLong(5, stationTaste.getStationid());
            stmt.bindLong(6, stationTaste.getStationTasteid());
            stmt.execute();
            stmt.close();
            if (stationTaste.getId() == 0L)
                stationTaste.setId(getLastRowid());
        }
        catch (Exception e) {
            Log.i("error","Fehler",e);
        }
    }

    /**
     * Needs a non-null entity with a positive id; otherwise nothing happens. LOCAL and DELETED
     * rows are removed outright. Any other state becomes a LOCAL_DELETED marker, so
     * getSynchronizeStationTasteList reports the deletion. The state checked is the one on the
     * passed object, not the stored row.
     */
    public void deleteStationTaste(StationTaste stationTaste)
    {
        this.checkTables();
        if ((stationTaste != null) && (stationTaste.getId() > 0))
        {
            String sqlString = "";
            try
            {
                if ((stationTaste.getSyncState() == SyncDB.SyncState.LOCAL) || (stationTaste.getSyncState() == SyncDB.SyncState.DELETED)) {
                    sqlString = "delete from stationtaste where _id = " + stationTaste.getId();
                } else {
                    sqlString = "update stationtaste set syncstate = '"
                            + SyncDB.SyncState.LOCAL_DELETED.name() + "'"
                            + " where _id = " + stationTaste.getId();
                }
                SQLiteStatement stmt = sqliteDb.compileStatement(sqlString);
                stmt.execute();
                stmt.close();
            }
            catch (Exception e)  {
                Log.i("error","Fehler",e);
            }

        }
    }

    /**
     * Errors such as a missing table are ignored; the next checkTables call recreates the table.
     */
    public void dropStationTasteTable()
    {
        try {
            sqliteDb.execSQL("drop table stationTaste");
        }
        catch (Exception exception)
        {
        }
    }

    /**
     * Probes the table by selecting every column this class reads. If the table or any column is
     * missing, the table is dropped and recreated empty, and its rows are lost. This replaces
     * TrackerDbAdapter's mediafolder probe without calling it.
     */
    protected void checkTables()
    {
        String sqlString = " Select count(*) from (select _id, lastupdate,syncstate,syncid, speaktext,stationid,stationtasteid  from stationTaste) ";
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
            createStationTasteTable();
    }

    /**
     * The drop ignores errors, so a missing table does not stop the create; a failing create is
     * not caught.
     */
    private void createStationTasteTable()
    {
        try {
            sqliteDb.execSQL("drop table stationtaste");
        }
        catch (Exception exception)
        {
        }
        sqliteDb.execSQL("create table stationtaste "
                +" (_id integer primary key autoincrement, "
                +"   lastupdate DATE ,   syncid integer "
                +", "
                +"   stationid integer,   stationtasteid integer "
                +", "
                +"   syncstate text,   speaktext text "
                +")");
    }

    /**
     * Returns the newest lastupdate among synced rows (ACTIVE, DBSYNCHRONIZED, SYNCHRONIZED) plus
     * 2000 ms, so 5000 gives 7000; a failing query returns 0.
     */
    public long getSynchronizeDate() {
        checkTables();
        long timestamp = 0L;

        String sqlString = " select max(lastupdate)  from stationtaste   where syncstate in ('"
                + SyncDB.SyncState.ACTIVE + "','"
                + SyncDB.SyncState.DBSYNCHRONIZED + "','"
                + SyncDB.SyncState.SYNCHRONIZED + "') "
                + " order by lastupdate asc";

        Cursor localCursor = null;

        try {
            localCursor = sqliteDb.rawQuery(sqlString,  null);
            if (localCursor.moveToNext()) {
                long lastUpdate = localCursor.getLong(0);
                timestamp = lastUpdate + 2000;
            }

        }
        catch (Exception e) {
            Log.e("error","fehler bei sql: " + sqlString,e);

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
}
