/*
 * Keeps app-wide state for the process: one SQLiteDatabase per BaseDbAdapter.DB key, a sync start
 * timestamp, a lazily created TraceTime and a few flags. The named getters and setters for the
 * tracker, timestamp and run-state databases all go through getDB and setDB over one map, which
 * onCreate prepares and onTerminate closes. startSync and endSync set the timestamp that
 * isActiveSync tests.
 */
package com.dorlenex.tracker;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.dorlenex.tracker.fm.db.BaseDbAdapter;
import com.dorlenex.tracker.helper.TraceTime;

import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;

public class SimpleRadioApplication extends Application {

  private HashMap<BaseDbAdapter.DB, SQLiteDatabase> dbMap;
  private Date lastDBLock = new Date(0);
  private Date syncEntrySyncDate;
  private boolean cheat = false;
  private TraceTime traceTime;

  public Date getLastDBLock() {
    return this.lastDBLock;
  }

  public void setLastDBLock(Date lastDBLock) {
    this.lastDBLock = lastDBLock;
  }

  public SQLiteDatabase getObvizoDb() {
    return getDB(BaseDbAdapter.DB.TRACKER);
  }

  public void setObvizoDb(SQLiteDatabase obvizoDb) {
    setDB(BaseDbAdapter.DB.TRACKER, obvizoDb);
  }

  public SQLiteDatabase getTimestampDB() {
    return getDB(BaseDbAdapter.DB.TIMESTAMP);
  }

  public void setTimestampDB(SQLiteDatabase timestampDB) {
    setDB(BaseDbAdapter.DB.TIMESTAMP, timestampDB);
  }

  public SQLiteDatabase getRunStateDB() {
    return getDB(BaseDbAdapter.DB.RUNSTATE);
  }

  public void setRunStateDB(SQLiteDatabase runStateDB) {
    setDB(BaseDbAdapter.DB.RUNSTATE, runStateDB);
  }

  /**
   * Returns null for a type never stored, and needs dbMap to exist already, which onCreate or an
   * earlier setDB ensures.
   */
  public SQLiteDatabase getDB(BaseDbAdapter.DB dbType) {
    return dbMap.get(dbType);
  }

  public void setDB(BaseDbAdapter.DB dbType, SQLiteDatabase db) {
    if (dbMap == null) {
      dbMap = new HashMap();
    }
    dbMap.put(dbType, db);
  }

  /**
   * Example: after startSync at time t, a call at t+400 ms sees millis 400 and returns true, while
   * a call at t+1500 ms returns false and resets the date to epoch, so later calls stay false
   * until startSync runs again. A call in the same millisecond sees 0 and also returns false.
   */
  public boolean isActiveSync() {
    boolean active = true;

    long millis = Calendar.getInstance().getTimeInMillis() - syncEntrySyncDate.getTime();

    // a sync counts as active only within one second after it was started
    if (millis > 0 && millis < 1000) {
      active = true;
    }
    else {
      syncEntrySyncDate = new Date(0);
      active = false;
    }

    return active;
  }

  public TraceTime getTraceTime() {
    if (traceTime == null) {
      traceTime = new TraceTime();
    }
    return traceTime;
  }

  public void startSync() {
    this.syncEntrySyncDate = new Date(Calendar.getInstance().getTimeInMillis());
  }

  public void endSync() {
    this.syncEntrySyncDate = new Date(0);
  }

  @Override
  public void onCreate() {
    // Starting at epoch makes isActiveSync return false until startSync is called.
    syncEntrySyncDate = new Date(0);
    if (dbMap == null) {
      dbMap = new HashMap();
    }
    super.onCreate();
  }

  public boolean isCheat() {
    return cheat;
  }

  public void setCheat(boolean cheat) {
    this.cheat = cheat;
  }

  @Override
  public void onTerminate() {
    Collection<SQLiteDatabase> dbs = dbMap.values();
    // Each close has its own try, so a database that fails to close is logged and the loop still
    // closes the others.
    for (SQLiteDatabase db : dbs) {
      try {
        db.close();
      }
      catch (Exception e) {
        Log.e("error", "Fehler", e);
      }
    }
    super.onTerminate();
  }

}
