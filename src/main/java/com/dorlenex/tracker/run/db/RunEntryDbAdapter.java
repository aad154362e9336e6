/*
 * Stores the track points of runs in a SQLite table named runentry and keeps a sync state on each
 * row. Read methods first select row ids with one query, then load each row through getRunEntry,
 * so a list of n rows costs n+1 queries. Rows in LOCAL, DELETED or LOCAL_INVALID state are deleted
 * outright; rows in other states are only marked LOCAL_DELETED, and getSynchronizeRunEntryList
 * returns them later. checkTables probes the table and rebuilds it when the probe fails.
 * getInstance opens the database before any query can be run.
 */
package com.dorlenex.tracker.run.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.dorlenex.tracker.entities.SyncDB;
import com.dorlenex.tracker.fm.db.TrackerDbAdapter;
import com.dorlenex.tracker.run.entities.Run;
import com.dorlenex.tracker.run.entities.RunEntry;
import com.dorlenex.tracker.run.entities.RunEntryDb;
import com.dorlenex.tracker.token.db.TokenDbAdapter;
import com.dorlenex.tracker.token.entities.Token;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class RunEntryDbAdapter extends TrackerDbAdapter {


    /**
     * Builds and opens a new adapter on every call; callers share no instance.
     */
    public static RunEntryDbAdapter getInstance(Context context) {
        RunEntryDbAdapter db = new RunEntryDbAdapter();
        db.open(context);
        return db;

    }

    /**
     * Returns rows in ACTIVE or DBSYNCHRONIZED state, oldest lastupdate first. Each RunEntry from
     * getRunEntry goes into a RunEntryDb list, so RunEntry must be assignable to RunEntryDb. On
     * any error the failure is logged and the rows gathered so far are returned.
     */
    public List<RunEntryDb> getActiveRunEntryList() {
        List<RunEntryDb> runEntryList = new ArrayList<RunEntryDb>();
        String sqlString = "";
        Cursor cursor = null;
        sqlString = "select _id from runEntry where syncstate " +
                " in ('" + SyncDB.SyncState.ACTIVE + "','" + SyncDB.SyncState.DBSYNCHRONIZED + "') order by lastupdate asc";
        try {
            cursor = sqliteDb.rawQuery(sqlString, null);
            while (cursor.moveToNext()) {

                RunEntryDb runEntry = getRunEntry(cursor.getLong(0));
                runEntryList.add(runEntry);

            }

        } catch (Exception ex) {
            Log.e("error", "fehler bei sql: " + sqlString, ex);
        } finally {
            try {
                cursor.close();
            } catch (Exception ex) {
                Log.e("error", "Fehler", ex);
            }
        }
        return runEntryList;

    }

    /**
     * Collects rows with pending local changes (LOCAL, LOCAL_DELETED, LOCAL_UPDATED), ordered by
     * lastupdate. The startDate filter runs in Java after each row is loaded. Skipped rows do not
     * count toward the cap of 500. after() is strict, so a row created exactly at startDate is
     * left out. Example: with 600 matching rows, the 500 with the oldest lastupdate are returned
     * and the rest wait for a later call.
     */
    public List<RunEntryDb> getSynchronizeRunEntryList(Date startDate) {
        List<RunEntryDb> runEntryList = new ArrayList<RunEntryDb>();
        String sqlString = "";
        Cursor cursor = null;
        sqlString = "select _id from runEntry  where syncstate " +
                " in ('" + SyncDB.SyncState.LOCAL + "','" + SyncDB.SyncState.LOCAL_DELETED +
                "','" + SyncDB.SyncState.LOCAL_UPDATED + "') order by lastupdate asc";
        try {
            cursor = sqliteDb.rawQuery(sqlString, null);
            int counter = 0;
            while (cursor.moveToNext() && counter < 500) {

                RunEntryDb runEntry = getRunEntry(cursor.getLong(0));
                if (runEntry.getCreateDate().after(startDate)) {
                    runEntryList.add(runEntry);
                    counter++;
                }
            }

        } catch (Exception ex) {
            Log.e("error", "fehler bei sql: " + sqlString, ex);
        } finally {
            try {
                cursor.close();
            } catch (Exception ex) {
                Log.e("error", "Fehler", ex);
            }
        }
        return runEntryList;

    }


    /**
     * Builds one Run per runid from rows that are not LOCAL_DELETED or DELETED, with the run whose
     * latest entry is newest coming first. The state filter only picks the run ids;
     * getRunEntryList then loads every row of each run whatever its state.
     */
    public List<Run> getRunList() {
        List<Run> runList = new ArrayList<Run>();
        String sqlString = "";
        Cursor cursor = null;
        sqlString = "select runid, max(createdate) from runentry where syncstate not in ('" +
                SyncDB.SyncState.LOCAL_DELETED.name() + "','" + SyncDB.SyncState.DELETED.name() + "')" +
                " group by runid order by max(createdate) desc";

        try {
            cursor = sqliteDb.rawQuery(sqlString, null);
            while (cursor.moveToNext()) {
                // The adapter's context is passed into each Run together with its entries.
                Run run = new Run(getRunEntryList(cursor.getLong(0)),context);
                runList.add(run);

            }

        } catch (Exception ex) {
            Log.e("error", "fehler bei sql: " + sqlString, ex);
        } finally {
            try {
                cursor.close();
            } catch (Exception ex) {
                Log.e("error", "Fehler", ex);
            }
        }
        return runList;

    }

    /**
     * Returns all rows of one run in createdate order, with no syncstate filter; an unknown runId
     * gives an empty list.
     */
    public List<RunEntry> getRunEntryList(long runId) {
        List<RunEntry> runEntryList = new ArrayList<RunEntry>();
        String sqlString = "";
        Cursor cursor = null;
        sqlString = "select _id from runentry where  runid = " + runId + " order by createdate asc";
        try {
            cursor = sqliteDb.rawQuery(sqlString, null);
            while (cursor.moveToNext()) {

                RunEntry runEntry = getRunEntry(cursor.getLong(0));
                runEntryList.add(runEntry);

            }

        } catch (Exception ex) {
            Log.e("error", "fehler bei sql: " + sqlString, ex);
        } finally {
            try {
                cursor.close();
            } catch (Exception ex) {
                Log.e("error", "Fehler", ex);
            }
        }
        return runEntryList;

    }

    /**
     * Loads one row by _id into a new RunEntry; the column order in the select fixes the indexes
     * read below. If no row matches, moveToFirst fails, the first getter throws, and the caught
     * exception leaves a RunEntry with only its default fields.
     */
    public RunEntry getRunEntry(long id) {

        RunEntry runEntry = new RunEntry();
        String sqlString = "";
        Cursor cursor = null;
        sqlString = "select  _id, lastupdate,syncstate,syncid,longitude,latitude,name, runid,createdate, accuracy, pause,hwspeed from runentry " +
                "  where _id = " + id;
        try {
            cursor = sqliteDb.rawQuery(sqlString, null);

            cursor.moveToFirst();
            runEntry.setId(cursor.getLong(0));
            // Dates are stored as epoch milliseconds, as bound in persistRunEntry.
            runEntry.setLastupdate(new Date(cursor.getLong(1)));
            String stateString = cursor.getString(2);
            // A null or empty state string leaves the entity's default sync state untouched
            // instead of making valueOf throw.
            if (stateString != null && stateString.length() > 0) {
                runEntry.setSyncState(SyncDB.SyncState.valueOf(cursor.getString(2)));
            }
            runEntry.setSyncid(cursor.getLong(3));

            runEntry.setLongitude(cursor.getDouble(4));
            runEntry.setLatitude(cursor.getDouble(5));
            runEntry.setName(cursor.getString(6));
            runEntry.setRunId(cursor.getLong(7));
            runEntry.setCreateDate(new Date(cursor.getLong(8)));
            runEntry.setAccuracy((float) cursor.getDouble(9));
            // pause is stored as 0 or 1; any nonzero value reads as true.
            runEntry.setPause(cursor.getInt(10) == 0 ? false : true);
            runEntry.setHwSpeed((float) cursor.getDouble(11));


        } catch (Exception ex) {
            Log.e("error", "fehler bei sql: " + sqlString, ex);
        } finally {
            try {
                cursor.close();
            } catch (Exception ex) {
                Log.e("error", "Fehler", ex);
            }
        }

        return runEntry;
    }


    /**
     * Returns the highest _id in the table; on an error it logs and returns 0.
     */
    public long getLastRunEntryId() {
        String sqlString = "select  max(_id) from runentry ";
        Cursor cursor = null;
        long runEntryId = 0L;
        try {
            cursor = sqliteDb.rawQuery(sqlString, null);
            cursor.moveToFirst();
            runEntryId = cursor.getLong(0);
        } catch (Exception ex) {
            Log.e("error", "fehler bei sql: " + sqlString, ex);
        } finally {
            try {
                cursor.close();
            } catch (Exception ex) {
                Log.e("error", "Fehler", ex);
            }
        }
        return runEntryId;

    }


    /**
     * Matches a record from the remote side to a local row by syncid. If several rows share that
     * syncid, the last one the cursor returns wins; no match or an error leaves id 0. Only ACTIVE
     * records are written; every other state goes to deleteRunEntry. With id 0, deleteRunEntry
     * does nothing, so a non-active record with no local row is dropped.
     */
    public void persistRunEntryFromSync(RunEntryDb runEntry) {
        long id = 0L;
        Cursor cursor = null;
        // This query runs before the try block, so a failure here reaches the caller instead of
        // being logged.
        cursor = sqliteDb.rawQuery("select _id from runentry  where syncid = " + runEntry.getSyncid(), null);
        try {

            while (cursor.moveToNext()) {
                id = cursor.getLong(0);

            }


        } catch (Exception ex) {
            Log.e("error", "fehler bei sql:", ex);
            id = 0L;
        } finally {
            try {
                cursor.close();
            } catch (Exception ex) {
                Log.e("error", "Fehler", ex);
                id = 0L;
            }
        }
        // The id is written into the caller's object; persistRunEntry then decides between insert
        // (0) and update from it.
        runEntry.setId(id);
        if (runEntry.getSyncState() == SyncDB.SyncState.ACTIVE) {
            persistRunEntry(runEntry);
        } else {
            deleteRunEntry(runEntry);
        }
    }


    /**
     * First attempt, with no lock retries used yet.
     */
    public void persistRunEntry(RunEntryDb runEntry) {

        persistRunEntry(runEntry,0);

    }

    /**
     * Inserts when the entry's id is 0, otherwise updates the row with that id. Both SQL strings
     * list the eleven columns in the same order, and the shared binds below depend on that order:
     * a column added to one statement needs the same position in the other and a new bind.
     * lastupdate, syncstate and createdate must be non-null, or the generic catch logs the error
     * and nothing is written.
     */
    public void persistRunEntry(RunEntryDb runEntry,int lockCounter) {
        if (runEntry != null) {
            try {

                String sql = "";
                    if (runEntry.getId() == 0) {
                        sql = " insert into runentry ( " +
                                " lastupdate," +
                                "syncstate," +
                                "syncid," +
                                "longitude," +
                                "latitude," +
                                "name, " +
                                "runid," +
                                "createdate, " +
                                " accuracy, " +
                                "pause,hwspeed " +

                                " ) values (?,?,?,?,?,?,?,?,?,?,?)";
                    } else {
                        sql = " update runentry " +
                                "  set lastupdate = ? , " +
                                "      syncstate = ?," +
                                "       syncid = ?," +
                                "       longitude = ?," +
                                "       latitude = ?," +
                                "       name = ?," +
                                "       runid = ?," +
                                "       createdate = ?," +
                                "       accuracy = ?," +
                                "       pause = ?," +
                                "       hwspeed = ?" +
                                "  where _id = " + runEntry.getId();
                    }

                    // The finally block closes the statement even when a bind or execute throws.
                    SQLiteStatement stmt = sqliteDb.compileStatement(sql);
                    try {

                    stmt.bindLong(1, runEntry.getLastupdate().getTime());
                    stmt.bindString(2, runEntry.getSyncState().name());
                    stmt.bindLong(3, runEntry.getSyncid());
                    stmt.bindDouble(4, runEntry.getLongitude());
                    stmt.bindDouble(5, runEntry.getLatitude());
                    // The name goes through the parent's quoteSql before it is bound.
                    stmt.bindString(6, quoteSql(runEntry.getName()));
                    stmt.bindLong(7, runEntry.getRunId());
                    stmt.bindLong(8, runEntry.getCreateDate().getTime());
                    stmt.bindDouble(9, runEntry.getAccuracy());
                    stmt.bindLong(10, runEntry.isPause() ? 1 : 0);
                    stmt.bindDouble(11, runEntry.getHwSpeed());

                    stmt.execute();
                    } finally {
                        stmt.close();
                    }
                    // The new row id is read only after execute succeeds, so later calls with this
                    // object update that row instead of inserting again.
                    if (runEntry.getId() == 0L) {
                        runEntry.setId(getLastRowid());
                    }

            } catch (SQLiteException sqlEx) {
                // "code 5" is SQLITE_BUSY: retry a few times while the database is locked
                if (sqlEx.getMessage().contains("code 5") && lockCounter < 3 ){
                    // Waits 500 ms and retries with the counter raised. Retries happen while
                    // lockCounter is 0, 1 or 2, so there are at most four attempts. A busy failure
                    // at lockCounter 3 is only logged. An interrupted sleep is ignored and the
                    // retry still runs. The log line below runs after every failed attempt,
                    // including the ones that were retried.
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException ie){

                    }
                    persistRunEntry(runEntry,lockCounter +1);

                }
                Log.i("error", "Fehler: lockcounter" + lockCounter + "Message: " + sqlEx.getMessage());

            } catch (Exception ex) {
                Log.i("error", "Fehler", ex);
            }

        }
    }


    /**
     * Uses getRunId(true) to find the run of the newest non-deleted row; 0 means there is no such
     * row, and the list stays empty.
     */
    public List<RunEntry> getLastRunEntryList() {
        List<RunEntry> runEntryList = new ArrayList<RunEntry>();
        long maxRunId = getRunId(true);
        if (maxRunId > 0) {
            runEntryList = getRunEntryList(maxRunId);
        }

        return runEntryList;
    }


    /**
     * Handles each entry through deleteRunEntry, so each row is either deleted or marked
     * LOCAL_DELETED by its own state; runs with runId 0 or less are skipped.
     */
    public void deleteRun(Run run) {
        if (run != null && run.getRunId() > 0) {
            List<RunEntry> runEntryList = run.getRunEntryList();
            for (RunEntry runEntry : runEntryList) {
                deleteRunEntry(runEntry);
            }
        }
    }

    /**
     * Rows never saved (id 0) are skipped. LOCAL, DELETED and LOCAL_INVALID rows are removed. Any
     * other state, ACTIVE and LOCAL_UPDATED among them, is set to LOCAL_DELETED so the row stays
     * in the table. Unlike truncateRunEntries, this does not change lastupdate.
     */
    public void deleteRunEntry(RunEntryDb runEntry) {
        if (runEntry != null && runEntry.getId() > 0) {
            try {
                String sql = "";
                if (runEntry.getSyncState() == SyncDB.SyncState.LOCAL ||
                        runEntry.getSyncState() == SyncDB.SyncState.DELETED ||
                        runEntry.getSyncState() == SyncDB.SyncState.LOCAL_INVALID) {
                    sql = "delete from runentry where _id = " + runEntry.getId();
                } else {
                    sql = "update runentry set syncstate = '" + SyncDB.SyncState.LOCAL_DELETED.name() + "' where _id = " + runEntry.getId();
                }

                SQLiteStatement stmt = sqliteDb.compileStatement(sql);
                stmt.execute();
                stmt.close();

            } catch (Exception ex) {
                Log.i("error", "Fehler", ex);
            }
        }
    }

    /**
     * Clears one run in two steps. It first deletes the rows that are not ACTIVE or
     * DBSYNCHRONIZED, then marks the remaining ACTIVE and DBSYNCHRONIZED rows LOCAL_DELETED with
     * lastupdate set to now. The order matters: if the update ran first, the rows it just marked
     * would match the delete's not-in filter and be removed too.
     */
    public void truncateRunEntries(Run run) {
        if (run != null && run.getRunId() > 0) {
            try {
                String sql = "delete from runentry where runid = " + run.getRunId() +
                        " and syncstate not in ('" + SyncDB.SyncState.ACTIVE + "','" + SyncDB.SyncState.DBSYNCHRONIZED + "')";

                SQLiteStatement stmt = sqliteDb.compileStatement(sql);
                stmt.execute();
                stmt.close();
                sql = "update runentry set syncstate = '" + SyncDB.SyncState.LOCAL_DELETED +
                        "', lastupdate = " + System.currentTimeMillis() +
                        " where runid = " + run.getRunId() +
                        " and syncstate in ('" + SyncDB.SyncState.ACTIVE + "','" + SyncDB.SyncState.DBSYNCHRONIZED + "')";
                stmt = sqliteDb.compileStatement(sql);
                stmt.execute();
                stmt.close();

            } catch (Exception ex) {
                Log.i("error", "Fehler", ex);
            }
        }
    }

    /**
     * Clears the given row ids. When at least one active token exists, it uses the same
     * delete-then-mark steps as the Run overload. With no active token, every listed row is
     * deleted whatever its state. A token adapter is opened on each call.
     */
    public void truncateRunEntries(List<Long> idList) {
        if (idList != null && idList.size() > 0) {

            StringBuffer idBuffer = new StringBuffer("(");

            for (Long id : idList) {
                // Builds the SQL id list. Example: [5, 9] gives "(5,9," here, and the trailing
                // comma is removed below to give "(5,9)".
                idBuffer.append(id + ",");
            }

            TokenDbAdapter db = TokenDbAdapter.getInstance(context);
            List<Token> tokenList = db.getActiveTokenList();


            // The list is non-empty here, so the last character is always the trailing comma.
            idBuffer.deleteCharAt(idBuffer.length() - 1);
            idBuffer.append(")");


            try {

                if (tokenList != null && tokenList.size() > 0) {

                    String sql = "delete from runentry where _id in  " + idBuffer.toString() +
                            " and syncstate not in ('" + SyncDB.SyncState.ACTIVE + "','" + SyncDB.SyncState.DBSYNCHRONIZED + "')";
                    SQLiteStatement stmt = sqliteDb.compileStatement(sql);
                    stmt.execute();
                    stmt.close();
                    sql = "update runentry set syncstate = '" + SyncDB.SyncState.LOCAL_DELETED +
                            "', lastupdate = " + System.currentTimeMillis() +
                            " where _id in  " + idBuffer.toString() +
                            " and syncstate in ('" + SyncDB.SyncState.ACTIVE + "','" + SyncDB.SyncState.DBSYNCHRONIZED + "')";
                    stmt = sqliteDb.compileStatement(sql);
                    stmt.execute();
                    stmt.close();

                } else {
                    String sql = "delete from runentry where _id in  " + idBuffer.toString();
                    SQLiteStatement stmt = sqliteDb.compileStatement(sql);
                    stmt.execute();
                    stmt.close();

                }
            } catch (Exception ex) {
                Log.i("error", "Fehler", ex);
            }
        }
    }


    public void deleteOld() {
        List<RunEntryDb> runList = new ArrayList<RunEntryDb>();
    }

    /**
     * Drops any existing runentry table, so all stored rows are lost, and ignores the error when
     * the table is absent. It then creates the table and four indexes. The DATE columns hold the
     * epoch milliseconds bound in persistRunEntry.
     */
    private void createRunEntryTable() {

        try {
            sqliteDb.execSQL("drop table runentry");
        } catch (Exception ex) {
        }

        sqliteDb.execSQL("create table runentry  " +
                        "(_id integer primary key autoincrement, " +
                        "   lastupdate DATE , " +
                        "  syncid integer , " +
                        "  runid integer , " +
                        "  syncstate text, " +
                        "  longitude REAL, " +
                        "  latitude REAL , " +
                        "  name text, " +
                        "   createdate DATE, " +
                        "   accuracy REAL, " +
                        "   hwspeed REAL, " +
                        "   pause integer " +
                        ")"
        );
        sqliteDb.execSQL("create index i_runentry_lastupdate on runEntry (lastupdate) ");
        sqliteDb.execSQL("create index i_runentry_syncid on runEntry (syncid) ");
        sqliteDb.execSQL("create index i_runentry_runid on runentry (runid) ");
        sqliteDb.execSQL("create index i_runentry_createdate on runentry (createdate) ");

    }


    /**
     * Returns the runid of the earliest (isMax false) or latest (isMax true) row by createdate,
     * leaving out LOCAL_DELETED and DELETED rows. It returns 0 when no row qualifies or on error.
     */
    public long getRunId(boolean isMax) {
        String sortQualifier = "asc";
        long runid = 0;
        if (isMax) sortQualifier = "desc";
        String sqlString = " select runid  from runentry where syncstate not in ('" + SyncDB.SyncState.LOCAL_DELETED.name() + "'," +
                "'" + SyncDB.SyncState.DELETED.name() + "') order by createdate " + sortQualifier;
        Cursor cursor = null;

        try {
            cursor = sqliteDb.rawQuery(sqlString, null);
            if (cursor.moveToNext()) {
                runid = cursor.getLong(0);

            }

        } catch (Exception ex) {
            Log.e("error", "fehler bei sql: " + sqlString, ex);
        } finally {
            try {
                cursor.close();
            } catch (Exception ex) {
                Log.e("error", "Fehler", ex);
            }
        }

        return runid;
    }

    /**
     * Appends a number to the current epoch milliseconds. (int)(Math.random() * 99) is 0 to 98, so
     * the suffix is 10 to 108 and has two or three digits. Example: millis 1234567890123 with
     * suffix 42 gives 123456789012342. Sixteen digits still fit in a long.
     */
    public long getNewRunId() {
        int randomSuffix = (int) (Math.random() * 99) + 10;
        String numberString = String.valueOf(Calendar.getInstance().getTimeInMillis()) + String.valueOf(randomSuffix);
        return Long.valueOf(numberString);

    }

    /**
     * Returns the newest lastupdate among ACTIVE, DBSYNCHRONIZED and SYNCHRONIZED rows plus 2000
     * ms, so a newest value of 1000000 gives 1002000. On error it logs and returns 0.
     */
    public long getSynchronizeDate() {
        String sqlString = " select max(lastupdate)  from runentry " +
                "  where syncstate in ('" + SyncDB.SyncState.ACTIVE +
                "','" + SyncDB.SyncState.DBSYNCHRONIZED +
                "','" + SyncDB.SyncState.SYNCHRONIZED +
                "') ";
        Cursor cursor = null;
        long lastupdate = 0L;
        try {
            cursor = sqliteDb.rawQuery(sqlString, null);
            if (cursor.moveToNext()) {
                lastupdate = cursor.getLong(0) + 2000;

            }

        } catch (Exception ex) {
            Log.e("error", "fehler bei sql: " + sqlString, ex);
        } finally {
            try {
                cursor.close();
            } catch (Exception ex) {
                Log.e("error", "Fehler", ex);
            }
        }

        return lastupdate;
    }


    /**
     * Probes the table by selecting every column the adapter uses. A missing table or column makes
     * the query throw, and the table is then dropped and created again with its data lost. A new
     * column must be added to this probe too, or tables without it are never rebuilt.
     */
    @Override
    protected void checkTables() {
        String sqlString = " Select count(*) from (select _id, lastupdate,syncstate,syncid,longitude,latitude,name, runid,createdate, " +
                " accuracy, hwspeed,pause  from runentry) ";
        Cursor cursor = null;
        boolean toCreate = false;
        try {
            cursor = sqliteDb.rawQuery(sqlString, null);
            cursor.moveToFirst();
            cursor.getInt(0);
        } catch (Exception ex) {
            toCreate = true;
        } finally {
            try {
                cursor.close();
            } catch (Exception ex) {
            }
        }
        if (toCreate) {
            createRunEntryTable();

        }

    }

}
