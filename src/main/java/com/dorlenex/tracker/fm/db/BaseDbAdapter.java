/*
 * Opens one SQLite database per DB value and gives the subclass adapters shared helpers. open()
 * first reuses a connection cached in the application object. If there is none, it may unpack the
 * bundled data.zip asset into DB-name.sqlite, then opens or creates that file with up to five
 * attempts and caches the connection. It ends by calling the subclass's checkTables() to verify or
 * create the schema. sqliteDb stays null until open() runs, so every query depends on it.
 */
package com.dorlenex.tracker.fm.db;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.dorlenex.tracker.SimpleRadioApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public abstract class BaseDbAdapter {
	
	// primary key, alle tabellen benötigen diesen namen
	public static final String KEY_ROWID = "_id";
	public static final String KEY_BODY = "body";
	public static final String KEY_TITLE = "title";

	protected Context context;
	protected SQLiteDatabase sqliteDb;
	/**
	 * Picks both the cached connection and the file name, e.g. LOCATION uses LOCATION.sqlite; the
	 * constructor replaces this TRACKER default.
	 */
	protected DB db = DB.TRACKER;


	public enum DB {
		TRACKER, LOCATION, TIMESTAMP, RUNSTATE
	}

	public enum Move {
		UP, DOWN
	}

    public BaseDbAdapter(DB db) {
        this.db = db;
    }

	public void open(Context context) {
		// One opening at a time: the UI thread and a sync task may open the same database at once.
		synchronized (BaseDbAdapter.class) {
        this.context = context;
		// Requires the application class to be SimpleRadioApplication; this cast sits outside the
		// try, so another Application type throws here.
		SimpleRadioApplication app = (SimpleRadioApplication)context.getApplicationContext();
		try{
			sqliteDb = app.getDB(this.db);
		}catch(Exception e){
			sqliteDb = null;
		}

        if (sqliteDb == null || !sqliteDb.isOpen()) {
            File newDb  = null;
            try{
                newDb = context.getDatabasePath(db.name() + ".sqlite");
                  boolean dbExist = newDb != null && newDb.exists();

                //entpacken
                if(!dbExist){
                    ZipInputStream zin = null;
                    FileOutputStream fout = null;
                    try{
                        //Auslesen einer Zip-Datei
                        File dirNew = new File(newDb.getParent());
                        if(!dirNew.exists()){
                            dirNew.mkdirs();
                        }
                        // Every entry of the archive is written back to back into the one database
                        // file, so with a single entry the file is an exact copy of it.
                        zin = new ZipInputStream(context.getAssets().open("data.zip"));
                        ZipEntry ze = null;
                        fout = new FileOutputStream(newDb);
                        // Lese der Extrakt der ZIP-Datei
                        StringBuilder s = new StringBuilder();
                        byte[] buffer = new byte[1024];
                        int read = 0;

                        //Read everything from the zip
                        while ((ze = zin.getNextEntry()) != null) {
                            while ((read = zin.read(buffer)) > 0) {fout.write(buffer, 0, read);}
                        }

                        zin.close();

                        fout.close();
                    }catch(Exception e){
                        Log.e("error","Fehler",e);
                        if(fout != null){try{fout.close();}catch(IOException e2){}}
                        // Deleting the partly written file makes the later existence check report
                        // false, so openOrCreateDatabase starts from an empty file instead.
                        newDb.delete();
                    }finally{
                        if(zin != null){try{zin.close();}catch(IOException e){}}
                        if(fout != null){try{fout.close();}catch(IOException e){}}
                    }


                }



                boolean opened = false;
                int i = 0;

                // Up to five attempts with 200 ms pauses: attempt i=5 failing throws IOException,
                // which the outer empty handler catches, leaving sqliteDb as the last failed
                // lookup left it.
                do {
                    try {
                        i++;
                        // Re-read on each attempt so a connection cached meanwhile is reused
                        // rather than opening a second one.
                        sqliteDb = app.getDB(db);

                        if(sqliteDb == null || !sqliteDb.isOpen()){
                            newDb = context.getDatabasePath(db.name() + ".sqlite");
                            // Recomputed because extraction may have removed the file; a file that
                            // did not exist before opening triggers initTablesObvizo.
                            dbExist = newDb != null && newDb.exists();
                            sqliteDb = SQLiteDatabase.openOrCreateDatabase(newDb.getAbsolutePath(), null);

                            app.setDB(db, sqliteDb);

                            if(!dbExist){
                                initTablesObvizo();
                            }
                        }
                        opened = true;
                    } catch (Exception e) {
                        if(i >= 5){
                            throw new IOException();
                        }
                        Thread.sleep(200);
                    }
                } while (!opened);
            }catch(Exception e){

            }
		}

		// Runs on every open, also when a cached connection was reused.
		checkTables();
		}
	}

	
	/**
	 * Same lookup and retry sequence, but without asset extraction and without the class lock:
	 * only the parent directory is created, so a missing file becomes a new empty database.
	 */
	public void open(Context context, int versionFileId) {
        this.context = context;
        SimpleRadioApplication app = (SimpleRadioApplication) context
                .getApplicationContext();

        sqliteDb = app.getDB(this.db);

		if (sqliteDb == null || !sqliteDb.isOpen()) {
            File newDb = null;
            try {
                newDb = context.getDatabasePath(db.name() + ".sqlite");
                boolean dbExist = newDb != null && newDb.exists();

                if (!dbExist) {
                    try {
                        File dirNew = new File(newDb.getParent());
                        if (!dirNew.exists()) {
                            dirNew.mkdirs();
                        }
                    } catch (Exception e) {
                    }

                }

                boolean opened = false;
                int i = 0;

                do {
                    try {
                        i++;
                        sqliteDb = app.getDB(db);

                        if (sqliteDb == null || !sqliteDb.isOpen()) {
                            newDb = context.getDatabasePath(db.name()
                                    + ".sqlite");
                            dbExist = newDb != null && newDb.exists();
                            sqliteDb = SQLiteDatabase.openOrCreateDatabase(
                                    newDb.getAbsolutePath(), null);

                            app.setDB(db, sqliteDb);

                            if (!dbExist) {
                                initTablesObvizo();
                            }
                        }
                        opened = true;
                    } catch (Exception e) {
                        if (i >= 5) {
                            throw new IOException();
                        }
                        Thread.sleep(200);
                    }
                } while (!opened);
            } catch (Exception e) {

            }
		}
		checkTables();
	}
	
	public void close() {
	}
	public void beginTransaction() {
		sqliteDb.beginTransaction();
	}
	/**
	 * Always marks the transaction successful before ending it, so changes made since
	 * beginTransaction are committed.
	 */
	public void endTransaction() {
		sqliteDb.setTransactionSuccessful();
		sqliteDb.endTransaction();
	}
	
	/**
	 * Doubles each single quote for use inside an SQL literal and maps null to an empty string,
	 * e.g. it's becomes it''s; addQuotes then wraps it as 'it''s'.
	 */
	public String quoteSql(String inString) {
		if (inString == null) {
			inString = "";
		}
		String outString = inString.replaceAll("'", "''");
		return outString;

	}
	
	public String addQuotes(String inString) {
		if (inString == null) {
			inString = "";
		}
		inString = quoteSql(inString);
		String outString = "'" + inString + "'";
		return outString;
	}
	protected void deleteDB() {
		File db = context.getDatabasePath(this.db.name() + ".sqlite");
		try {
			if (db.exists()) {
				db.delete();
			}
		} catch (Exception e) {
			Log.e("error","Fehler",e);
		}

	}
	
	/**
	 * last_insert_rowid() is per connection, so this reports the latest insert made through the
	 * shared sqliteDb; read or close failures yield 0.
	 */
	protected  int getLastRowid(){
		    String sqlString =  "select last_insert_rowid();";
		    int returnInt=0;
		    Cursor data = sqliteDb.rawQuery(sqlString,null);
		    try{
			 while (data.moveToNext()) {returnInt = data.getInt(0);}
			 }catch(Exception e){
				 Log.e("error","fehler bei sql: " + sqlString,e);
				 returnInt = 0;
			 }finally{try{data.close();}catch(Exception e){Log.e("error","Fehler",e);returnInt = 0;}}
		 return returnInt;
	}

	protected abstract void checkTables();
	
	private void initTablesObvizo() {
	}
	
	/**
	 * Reads column index from each row after the cursor's current position; a null cursor gives an
	 * empty array, and the cursor is neither rewound nor closed.
	 */
	public String[] cursorToArray(Cursor cursor, int index) {
		
		ArrayList<String> list  = new ArrayList<String>();
		if (cursor != null) {
			while (cursor.moveToNext()) {
				list.add(cursor.getString(index));
			}
		}
		String[] fileArray = list.toArray(new String[list.size()]);
		return fileArray;
	}
	
	/**
	 * Builds a new list with itembeingMoved shifted one place. For [a,b,c] moving b DOWN, b is
	 * held back and re-added after c, giving [a,c,b]. Moving it UP inserts b before the previously
	 * added a, giving [b,a,c]. The first item moved UP and the last moved DOWN keep their place.
	 */
	public ArrayList<String> moveUpDown( ArrayList<String> items, String itembeingMoved,Move moveDirection) throws SQLException {
		ArrayList<String> newlist = new ArrayList<String>();
		boolean insertAfter=false;
		for(String item : items){
			if(insertAfter){
				newlist.add(item);
				newlist.add(itembeingMoved);
				insertAfter = false;
			}else if (itembeingMoved.equals(item) && moveDirection == Move.DOWN) {
				insertAfter = true;
			}else if (itembeingMoved.equals(item) && moveDirection == Move.UP) {
				if(newlist.size()==0){
					newlist.add(item);
				}else{
					newlist.add(newlist.size()-1,item);
				}
			}else{
				newlist.add(item);
			}
		}
		if(insertAfter){
			newlist.add(itembeingMoved);
		}
		return newlist;
	}

}
