/*
 * Keeps the local radio station tables (stationlist and stationcountry) of the SQLite database
 * inherited from TrackerDbAdapter, and reads, writes and reconciles station rows. initObvizoFM
 * checks and repairs the schema. updateObvizoFM then refills stationlist from a server list, and
 * correctPlaylistEntries aligns playlist and history rows with the current station URLs. URLs pass
 * through the shared Crypt instance, with init() called before each encrypt or decrypt batch, and
 * lookups by URL encrypt before comparing. The best-station and related-station server calls
 * return ordered ids whose details are filled from stationlist, and stations without names are
 * dropped. Country filtering applies only while stationcountry holds rows.
 */
package com.dorlenex.tracker.fm.db;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteStatement;
import android.os.Build;
import android.os.StrictMode;
import android.util.Log;

import com.dorlenex.tracker.crypt.Crypt;
import com.dorlenex.tracker.fm.entities.Country;
import com.dorlenex.tracker.fm.entities.FMPlaylistEntry;
import com.dorlenex.tracker.fm.entities.FMStation;
import com.dorlenex.tracker.fm.entities.SyncDB;
import com.dorlenex.tracker.json.JSONAction;
import com.dorlenex.tracker.json.JSONBaseAdapter;
import com.dorlenex.tracker.media.db.MediaDbAdapter;
import com.dorlenex.tracker.media.entities.Media;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Works on the sqliteDb handle and context it inherits; every method here assumes open() has
 * already run, as getInstance does.
 */
public class FmDbAdapter extends TrackerDbAdapter {

	/**
	 * Minimum row count for stationlist, fixed at 100 by the constructor; fewer rows make isInsert
	 * return true and make initObvizoFM rebuild the table.
	 */
	private final int anzStations;
	
	public FmDbAdapter() {
		super();
		anzStations = 100;
	}
	
	/**
	 * Builds and opens a new adapter on every call rather than sharing one.
	 */
	public static FmDbAdapter getInstance(Context context) {
		FmDbAdapter fmdb = new FmDbAdapter();
	    fmdb.open(context);
	    return fmdb;
	}
	
	public boolean  isInsert (boolean performInsert) {
        boolean doCommit = true;
        Cursor cur = null;
		try {
			// The subquery names each expected column, so a table lacking one of them, such as
			// format, makes rawQuery throw, which counts as needing an insert.
			String sqlString = "select count(*) from " +
					"(select _id,url,name,         description , isprotected, home, program, format from stationlist) ";
	        cur = sqliteDb.rawQuery(sqlString, null); 
	        cur.moveToFirst();
			int anzCount = cur.getInt(0);
			if (anzCount < anzStations) {
				// nicht alle Stationen vorhanden
				throw new IOException();
			}
			// Closed here because cur is reassigned below; the finally only reaches the last
			// cursor.
			cur.close();
			
			// http-URLs vorhanden
			sqlString = "select count(*)  from stationlist  where url like 'http://%' ";
	        cur = sqliteDb.rawQuery(sqlString, null);
	        cur.moveToFirst();
			anzCount = cur.getInt(0);
			// Checked only after the count test, so performInsert forces true only when the row
			// count already passed.
			if (anzCount > 0 || performInsert) {
				throw new IOException();
			}
			doCommit = false;
        } catch (Exception e) {
    	} finally {
    		// cur is still null if the first rawQuery threw; the resulting exception is swallowed
    		// along with any close failure.
    		try {
    			cur.close();
    		} catch (Exception e1) {};
    	}
    	return doCommit;
	}
	/**
	 * Brings the schema to the expected shape, in this order: migrate the format column if it is
	 * missing, test the row count and http URLs, drop and recreate stationlist when any test
	 * fails, then make sure stationcountry exists. A rebuild leaves stationlist empty until
	 * something inserts rows.
	 */
	public void initObvizoFM(String fmServer) {
		Cursor cur = null;
		boolean solved = false;
		try {
			// Fails if any listed column is absent; the catch below then retries without format to
			// tell an older table apart from a broken one.
			String sqlString = "select count(*) from " +
					"(select _id,url,name,         description , isprotected, home, program,lastupdate,syncstate,syncid, format from stationlist) ";
			int anzCount = 0;
			try {
				cur = sqliteDb.rawQuery(sqlString, null); 
				cur.moveToFirst();
				anzCount = cur.getInt(0);
			} catch (Exception e) {
		        // Spalte format fehlt noch
				try {
					sqlString = "select count(*) from " +
							"(select _id,url,name,         description , isprotected, home, program,lastupdate,syncstate,syncid from stationlist) ";
					cur = sqliteDb.rawQuery(sqlString, null); 
					cur.moveToFirst();
					anzCount = cur.getInt(0);
			        // Reached only when every column except format exists. Adds the column, marks
			        // all rows MP3 and sets lastupdate to the SQLite datetime one second after the
			        // Unix epoch.
			        sqliteDb.execSQL("alter table stationlist add format text ");
			        sqliteDb.execSQL("update stationlist set format = 'MP3', lastupdate = datetime(1, 'unixepoch') ");
				} catch (Exception e1) {
					// Neither column set could be read, so the table is treated as unusable and
					// gets rebuilt below.
					throw new IOException();
				}
			} finally {
				try {
					cur.close();
				} catch (Exception e1) {};
			}
			// Throwing leaves solved false, which selects the drop and recreate branch.
			if (anzCount < anzStations)
			// nicht alle Stationen vorhanden
			throw new IOException();
	        
			
			
			sqlString = "select count(*)  from stationlist  where url like 'http://%' ";
	        try {
	        	cur = sqliteDb.rawQuery(sqlString, null);
	        	cur.moveToFirst();
	        	anzCount = cur.getInt(0);
	        	if (anzCount > 0)
	        	// http Parameter vorhanden
	        	throw new IOException();
	        	} finally {
	        		try {
	        			cur.close();
	        		} catch (Exception e1) {};
	        	}
			// Set only when the column, count and URL checks all passed.
			solved = true;
		} catch (Exception e) {
			
		} 
		try {
			if (!solved) {
				try {
					// The drop fails harmlessly when the table does not exist yet; create table
					// follows either way.
					sqliteDb.execSQL("drop table stationlist");
				} catch (Exception e1) {};
				
				try {
					// Creates the full column set used by every insert, update and select in this
					// class, plus indexes on the columns used in lookups and filters; failures are
					// only logged.
					sqliteDb.execSQL("create table stationlist " +
					  		" (_id integer ,    syncid integer ,   syncstate text," +
							"url text, name text, description text, keywords text, " +
							"imageurl  text, country  text, genre  text, stationstatus  text, lastupdate date, " +
							"deleted boolean, isprotected boolean, searchtext  text, searchletter  text, " +
							"home  text, format  text, program  text ) ");
					sqliteDb.execSQL("create index i_stationlist_id on stationlist (_id) ");
					sqliteDb.execSQL("create index i_stationlist_lu on stationlist (lastupdate) ");
					sqliteDb.execSQL("create index i_stationlist_searchletter on stationlist (searchletter) ");
					sqliteDb.execSQL("create index i_stationlist_country on stationlist (country) ");
					sqliteDb.execSQL("create index i_stationlist_url on stationlist (url) ");
					sqliteDb.execSQL("create index i_stationlist_syncid on stationlist (syncid) ");
				} catch (Exception e) {
					Log.e("info","update",e);
				}
			}
		} finally {
			try {
				cur.close();
			} catch (Exception e1) {};
		}
		
		// The count result is ignored; the query runs only to see whether stationcountry exists,
		// and an exception leads to creating it.
		cur = null;
		try {
			String sqlString = "select count(*) from stationcountry ";
			cur = sqliteDb.rawQuery(sqlString, null);
			cur.moveToFirst();
			cur.getInt(0);
			
		} catch (Exception e) {
			// Tabelle stationcountry fehlt noch
			try {
				sqliteDb.execSQL("create table stationcountry  (country  text )");
				sqliteDb.execSQL("create index i_stationcountry_country on stationcountry (country) ");
			} catch (Exception e1) {
				
			}
		} finally {
			try {
				cur.close();
			} catch (Exception e1) {};
		}
		
	}
	
	/**
	 * Intentionally a no-op here; getSynchronizeDate calls it, and the schema work for this table
	 * happens in initObvizoFM.
	 */
	@Override
	protected void checkTables() {
	}

	/**
	 * Inserts rows from text lines in one transaction. After splitting a line, index 0 holds _id,
	 * 1 the url (encrypted), 2 name, 3 keywords, 4 country, 5 home, 6 program, 7 a yyyy-MM-dd
	 * date, 8 syncid, 9 syncstate and 10 format. searchtext and searchletter are derived from
	 * those fields.
	 */
	private void insertStations(List<String> stationLines) { 
		String sql = "insert into stationlist (_id,url,name,keywords,country,searchtext,searchletter,home,program,lastupdate,syncid,syncstate, format) values (?,?,?,?,?,?,?,?,?,?,?,?,?)";
		sqliteDb.beginTransaction();
		SQLiteStatement stmt = sqliteDb.compileStatement(sql);

		
		// Holds up to 12 fields and is reused for every line; only indices 0 to 10 are bound.
		String[] stationArray = new String[12];
		Crypt crypt = Crypt.getInstance();
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
		for (String stationLine : stationLines) {
			crypt.init();
			String separator = "xaax";
			// The separator has no regex metacharacters, so split cuts at each literal occurrence;
			// String.split also drops trailing empty fields. Example: "5xaaxAxaaxB" gives ["5",
			// "A", "B"].
			String[] stationArrayTmp = stationLine.split(separator);
			for (int counter = 0; counter < stationArrayTmp.length; counter++) {
				stationArray[counter] = stationArrayTmp[counter];
			}
			// A non-numeric id throws NumberFormatException, which is not caught here.
			stmt.bindLong(1, Integer.valueOf(stationArray[0]));
			String encrypted = "";
			// One retry after a failed encryption; if both attempts fail, an empty string is
			// stored as the url.
			try {
				encrypted = crypt.encrypt(stationArray[1]);
			} catch (Exception e) {
				try {
					encrypted = crypt.encrypt(stationArray[1]);
				} catch (Exception e1) {
				}
			}
			stmt.bindString(2,encrypted );
			stmt.bindString(3, stationArray[2]);
			stmt.bindString(4, stationArray[3]);
			stmt.bindString(5, stationArray[4]);
			stmt.bindString(8, stationArray[5]);
			stmt.bindString(9, stationArray[6]);
			Date testtagesDatum = null;
			try {
				// An unparsable date falls back to the current time; either way the value is
				// stored as epoch milliseconds.
				testtagesDatum = df.parse(stationArray[7]);
			} catch (ParseException e1) {
				testtagesDatum = Calendar.getInstance().getTime();
			}
			stmt.bindLong(10, testtagesDatum.getTime());
			stmt.bindLong(11, Long.parseLong(stationArray[8]));
			stmt.bindString(12, stationArray[9]);
			stmt.bindString(13, stationArray[10]);
			
			
			// Uses the plain url from the line, not the encrypted value, so searches match
			// readable text. String concatenation turns a null field into the text "null".
			String searchString = stationArray[2] + stationArray[3] +stationArray[1] ;
			
			if (searchString != null && searchString.length() > 0) {
				searchString = Media.normalizeSearch(searchString.toLowerCase());
			} else {
				searchString = "";
			}
			stmt.bindString(6, searchString);
			String tmpString = "";
			// searchletter is the lowercased first character of the name if it is an ASCII letter,
			// "0" for any other first character, and "" for an empty name. Example: "Jazz Radio"
			// gives "j", "80s Hits" gives "0".
			if (stationArray[2] != null && stationArray[2].length() > 0) {
				tmpString = stationArray[2].substring(0, 1);
				if (!tmpString.matches("[a-zA-Z]")) {
					tmpString = "0";
				}
			}	
			
			stmt.bindString(7, tmpString.toLowerCase());
			
			stmt.execute();
		}
		
		sqliteDb.setTransactionSuccessful();
		sqliteDb.endTransaction();		
	}	
	
	/**
	 * Runs initObvizoFM, fetches the station list without cache and replaces stationlist in one
	 * transaction, then repairs playlist data. syncid, syncstate and format are not in the insert
	 * list, so those columns stay NULL for these rows.
	 */
	public void updateObvizoFM(String fmServer) {
		
		initObvizoFM(fmServer);
		JSONBaseAdapter jsonAdapter = new JSONBaseAdapter();
		jsonAdapter.setActionId(JSONAction.GET_STATIONLIST.getAction());
		sqliteDb.beginTransaction();
		try {
			JSONBaseAdapter jba = jsonAdapter.getFromUrl(fmServer,"", JSONBaseAdapter.ResultType.NO_CACHE);

			@SuppressWarnings("unused")
			JSONArray jaIn = new JSONArray();
			jaIn = jba.getJSONArray("stationList");
			// A list of two or fewer entries leaves the table untouched, though the transaction is
			// still marked successful.
			if (jaIn.length() > 2){
			
				String sql = "insert into stationlist (_id,url,name,description,keywords,imageurl,country,genre,lastupdate,deleted,searchtext,searchletter,home,program) values (?,?,?,?,?,?,?,?,strftime('%s', ?) * 1000,?,?,?,?,?)";
				SQLiteStatement stmt = sqliteDb.compileStatement(sql);
				Crypt  crypt = Crypt.getInstance();
				// The delete shares the transaction with the inserts, so any exception before
				// setTransactionSuccessful rolls it back and the old rows remain.
				sqliteDb.execSQL("delete from stationlist");
				for (int counter = 0; counter < jaIn.length(); counter++) {
					crypt.init();
					JSONObject joStationData = jaIn.getJSONObject(counter);
					stmt.bindLong(1, joStationData.getInt("id"));
					stmt.bindString(2,crypt.encrypt(joStationData.getString("url")));
					stmt.bindString(3, joStationData.getString("name"));
					stmt.bindString(4, joStationData.getString("description"));
					stmt.bindString(5, joStationData.getString("keywords"));
					stmt.bindString(6, joStationData.getString("imageurl"));
					stmt.bindString(7, joStationData.getString("country"));
					stmt.bindString(8, joStationData.getString("genre"));
					// strftime('%s', ?) turns the server's date text into Unix seconds and the
					// statement multiplies by 1000 to store milliseconds, matching the getTime()
					// values used elsewhere; text SQLite cannot parse yields NULL.
					stmt.bindString(9, joStationData.getString("lastupdate"));
					stmt.bindLong(10, joStationData.getInt("deleted"));
					
					// Unlike insertStations, searchtext here also includes the description; the
					// url is the plain one from the server.
					String searchString = joStationData.getString("name") + joStationData.getString("description")+joStationData.getString("keywords") + joStationData.getString("url");
					
					if (searchString != null && searchString.length() > 0) {
						searchString = Media.normalizeSearch(searchString.toLowerCase());
					} else {
						searchString = "";
					}
					stmt.bindString(11, searchString);

					String tmpString = "";
					if (joStationData.getString("name") != null && joStationData.getString("name").length() > 0) {
						tmpString = joStationData.getString("name").substring(0, 1);
						if (!tmpString.matches("[a-zA-Z]")) {
							tmpString = "0";
						}
					}
					
					
					stmt.bindString(12, tmpString.toLowerCase());
					stmt.bindString(13, joStationData.getString("home"));
					stmt.bindString(14, joStationData.getString("program"));
					
					
					stmt.execute();
				}
			}	
			sqliteDb.setTransactionSuccessful();
		} catch (Exception e) {
			
		}
		// Runs in all cases; it commits only when setTransactionSuccessful was reached.
		sqliteDb.endTransaction();		
		// Runs outside the transaction above and opens its own.
		correctPlaylistEntries();
	}

	/**
	 * Maps a synced station to its local row: _id is looked up by syncid (the last match wins, 0
	 * for none or on error). An ACTIVE state then inserts or updates the row; any other state
	 * deletes it, which does nothing when the id stayed 0.
	 */
	public void persistStationFromSync(FMStation fmStation) {
		int stationId = 0;
		
		String sqlString = "select _id from stationlist  where syncid = "+ fmStation.getSyncid();
		Cursor cur = sqliteDb.rawQuery(sqlString, null);
		try {
			while (cur.moveToNext()) {
				stationId = cur.getInt(0);
			}
		} catch (Exception e) {
			Log.e("error","fehler bei sql:",e);
			stationId = 0;
		} finally {
			try {
				cur.close();
			} catch (Exception e) {
				Log.e("error","Fehler",e);
				stationId = 0;
			}
		}
		fmStation.setId(stationId);
		
		if  (fmStation.getSyncState() == SyncDB.SyncState.ACTIVE) {
			persistStation(fmStation);
		} else {
			deleteStation(fmStation);
		}
		
	}

	/**
	 * Inserts when the id is 0, otherwise updates the row with that id. Both statements put the
	 * columns in the same order, so placeholders 1 to 17 bind identically. imageurl is always ""
	 * and deleted 0. The url is bound as getUrl returns it, with no Crypt call in this method.
	 * Android's bindString throws on null, so a null text field is caught and logged and nothing
	 * is written.
	 */
	public void persistStation(FMStation fmStation) {
		try {
			String sql = "";
			if (fmStation.getId() == 0) {
				// A new row takes its _id from the syncid; the cast to int wraps values above
				// Integer.MAX_VALUE.
				fmStation.setId((int) fmStation.getSyncid());
				sql = "insert into stationlist ( lastupdate, syncid,syncstate,url,name,description,keywords,imageurl,country,genre,deleted," +
						"searchtext,searchletter,home,program,_id,format  ) values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
			} else {
				sql = "update stationlist   set   lastupdate = ? ," +
						"       syncid = ?," +
						"        syncstate = ?," +
						"        url = ?," +
						"        name = ?," +
						"        description = ?," +
						"        keywords = ?," +
						"        imageurl = ?," +
						"        country = ?," +
						"        genre = ?," +
						"        deleted = ?," +
						"        searchtext = ?," +
						"        searchletter = ?," +
						"        home = ?," +
						"        program = ? ," +
						"       _id = ?," +
						"        format = ?   where _id = "+fmStation.getId();
			}
			SQLiteStatement stmt = sqliteDb.compileStatement(sql);
			
			stmt.bindLong(1, fmStation.getLastupdate().getTime());
			stmt.bindLong(2, fmStation.getSyncid());
			stmt.bindString(3, fmStation.getSyncState().name());
			stmt.bindString(4, fmStation.getUrl());
			stmt.bindString(5, fmStation.getName());
			stmt.bindString(6, fmStation.getDescription());
			stmt.bindString(7, fmStation.getKeywords());
			stmt.bindString(8, "");
			stmt.bindString(9, fmStation.getCountry().name());
			stmt.bindString(10, fmStation.getGenre());
			stmt.bindLong(11, (long) 0);
			
			
			String searchString = fmStation.getName() + fmStation.getDescription()+fmStation.getKeywords() + fmStation.getUrl();
			
			if (searchString != null && searchString.length() > 0) {
				searchString = Media.normalizeSearch(searchString.toLowerCase());
			} else {
				searchString = "";
			}
			stmt.bindString(12, searchString);

			String tmpString = "";
			if (fmStation.getName() != null && fmStation.getName().length() > 0) {
				tmpString = fmStation.getName().substring(0, 1);
				if (!tmpString.matches("[a-zA-Z]")) {
					tmpString = "0";
				}
			}
			
			
			stmt.bindString(13, tmpString.toLowerCase());
			stmt.bindString(14, fmStation.getHome());
			stmt.bindString(15, fmStation.getProgram());
			// For an insert this is the syncid set above; for an update it rewrites _id with its
			// current value.
			stmt.bindLong(16, fmStation.getId());
			stmt.bindString(17, fmStation.getFormat().toString());
			
			stmt.execute();
			stmt.close();
			fmStation.getId();
		} catch (Exception e) {
			Log.e("error","Fehler",e);
		}
	}

	/**
	 * Does nothing for a null station or an id of 0 or less; SQL errors are logged at info level
	 * and not rethrown.
	 */
	public void deleteStation(FMStation fmStation){
		if (fmStation != null && fmStation.getId() > 0) {
			try {
				String sql = "delete from stationlist where _id = " + fmStation.getId();
				
				SQLiteStatement stmt = sqliteDb.compileStatement(sql);
				
				stmt.execute();
				stmt.close();
			} catch (Exception e) {
				Log.i("error","Fehler",e);
			}
		}
	}

	/**
	 * Runs three statements in one transaction. Playlist entries whose name matches a station but
	 * whose url differs take that station's url. Then playlist entries and play-history rows whose
	 * url matches no station are deleted. The update must come first so entries with a stale url
	 * but a known name are repaired rather than deleted.
	 */
	public void correctPlaylistEntries() throws SQLException {
		sqliteDb.beginTransaction();
		// Standard Sql definieren
		String sqlString = "   update radioplaylistentry \n "+
				"   set url = (Select url from stationlist \n "+
				"              where radioplaylistentry.name = stationlist.name ) \n "+
				" where exists \n "+
				"  (select 'x' from \n "+
				"   stationlist  \n "+
				"   where radioplaylistentry.name = stationlist.name \n "+
				"   and   radioplaylistentry.url <> stationlist.url \n "+
				"  ) ";
		sqliteDb.execSQL(sqlString);
		sqlString = "	delete from radioplaylistentry  \n "+
				" where not exists \n "+
				"  (select 'x' from \n "+
				"   stationlist   \n "+
				"   where radioplaylistentry.url = stationlist.url \n "+
				"  ) ";
		sqliteDb.execSQL(sqlString);
		sqlString = "	delete from radioplayhistory  \n "+
				" where not exists \n "+
				"  (select 'x' from \n "+
				"   stationlist   \n "+
				"   where radioplayhistory.url = stationlist.url \n "+
				"  ) ";
		sqliteDb.execSQL(sqlString);
		sqliteDb.setTransactionSuccessful();
		sqliteDb.endTransaction();	
	}
	
	/**
	 * Clears the country filter; with stationcountry empty, existsCountries returns false and
	 * searches cover all countries.
	 */
	public void deleteCountries () {
		sqliteDb.execSQL("delete from stationcountry");
	}
	 
	/**
	 * isoCode is bound as a parameter. The table has no unique constraint, so repeated codes give
	 * duplicate rows, which the exists filters below tolerate.
	 */
	public void insertCountry (String isoCode) {
		sqliteDb.execSQL("insert into stationcountry (country) values (?)", new Object[] {isoCode});
	}
	
	/**
	 * Returns true only for a positive count; any failure, including a missing table, yields
	 * false, meaning no country filter.
	 */
	public boolean existsCountries () {
		boolean returnValue = false;
		Cursor cur = null;
		try {
			String sqlString = "select count(*) from stationcountry ";
			cur = sqliteDb.rawQuery(sqlString, null);
			cur.moveToFirst();
			int anzCount = cur.getInt(0);
			if (anzCount > 0) {
				returnValue = true;
			}
		} catch (Exception e) {
		} finally {
			try {
				cur.close();
			} catch (Exception e1) {};
		}
		return returnValue;
	}

	/**
	 * Looks up stations for the first 14 last-played entries (counter runs 1 to 14 below 15) and
	 * skips entries whose url finds no named station. Only the ids of the found stations matter to
	 * getFMStationListRelated.
	 */
	public List<FMStation> getFMStationListRelatedLast(String fmServer, boolean onlyCache) {
		FmPlaylistDbAdapter db = FmPlaylistDbAdapter.getInstance(context);
		ArrayList<FMPlaylistEntry> entries = db.getLastPlayed();
		ArrayList<FMStation> stationList = new ArrayList<FMStation>();
		int counter = 0;
		for (FMPlaylistEntry entry : entries) {
			counter = counter + 1;;
			if (counter < 15) {
				FMStation station = getFMStation(entry.getUrl());
				if (station != null && station.getName()!= null && station.getName().length() > 0) {
					stationList.add(station);
				}
			}
		}
		return getFMStationListRelated(fmServer, stationList, onlyCache);
	}

	/**
	 * Returns one row per distinct searchletter, limited to listed countries when stationcountry
	 * has rows; the caller owns and must close the cursor.
	 */
	public Cursor getSearchLetters() {
		String sqlString = "";
		if (existsCountries()) {
			sqlString = "select searchletter from  stationlist a where exists " +
				"(  select 'x' from stationcountry b " +
				"            where a.country = b.country ) group by searchletter ";
		} else {
			sqlString = "select searchletter from  stationlist group by searchletter ";
		}
		return sqliteDb.rawQuery(sqlString, null); 
	}
	
	/**
	 * Gathers every character of every searchletter value into a set and sorts it, so '0' comes
	 * before the letters. Empty values add nothing, and a null value throws inside the loop, so
	 * the catch returns an empty list.
	 */
	public List<Character> getAlphaIndexList() {
		List<Character> returnList = new ArrayList<Character>();
		Set<Character> alphaSet = new HashSet<Character>();
		Cursor cur = null;
		try {
			cur = getSearchLetters();
			while (cur.moveToNext()) {
				char[] chars = cur.getString(0).toCharArray();
				for (int counter =0; counter < chars.length;counter++ ) {
					alphaSet.add(chars[counter]);
				}
				
			}
			for (Character key : alphaSet) {
				returnList.add(key);
			}
			Collections.sort(returnList);
		} catch (Exception e) {
			
		} finally {
			try {
				cur.close();
			} catch (Exception e1) {};
		}
		return returnList;
	}
	
	/**
	 * Returns an empty list for a null or empty search string. Every space-separated word adds an
	 * AND condition, so all words must match. Example: FULLTEXT "rock fm" needs searchtext like
	 * '%rock%' and '%fm%'. STARTSWITH anchors every word at the start of searchtext. Two spaces in
	 * a row give an empty word whose pattern matches every row. The url column is returned as
	 * stored, with no decryption.
	 */
	public ArrayList<FMStation> getFMStationList(MediaDbAdapter.SearchType searchType, String searchString) {
		ArrayList<FMStation> stationList = new ArrayList<FMStation>();
		if (searchString != null && searchString.length() > 0) {
			String sqlString = "";
			if (existsCountries()) {
				sqlString = "select _id, url,name,description,keywords,genre,home,program,country," +
					"lastupdate, syncstate,syncid, format from stationlist a where exists " +
					"(  select 'x' from stationcountry b " +
					"            where a.country = b.country ) ";
			} else {
				// The constant 1 = 1 condition lets each word append an AND clause the same way as
				// in the country branch.
				sqlString = "select _id, url,name,description,keywords,genre,home,program,country," +
						"lastupdate, syncstate,syncid, format from  stationlist where 1 = 1 ";
			}
			List<String> sqlArgs = new ArrayList<String>();
			for (String string : searchString.split(" ")) {
				string = Media.normalizeSearch(string.toLowerCase()); 
				switch (searchType) {
				case FIRSTLETTER:
					sqlString = sqlString+" and searchletter like ?";
					sqlArgs.add("%"+string+"%");
					break;
				case STARTSWITH:
					sqlString = sqlString+" and searchtext like ?";
					sqlArgs.add(string+"%");
					break;	
				case FULLTEXT:
					sqlString = sqlString+" and searchtext like ?";
					sqlArgs.add("%"+string+"%");
					break;	
				}
			}
			Cursor cur = sqliteDb.rawQuery(sqlString, sqlArgs.toArray(new String[sqlArgs.size()])); 
			try {
				while (cur.moveToNext()) {
					FMStation station = new FMStation();
					station.setId(cur.getInt(0));
					station.setUrl(cur.getString(1));
					station.setName(cur.getString(2));
					station.setDescription(cur.getString(3));
					station.setKeywords(cur.getString(4));
					station.setGenre(cur.getString(5));
					station.setHome(cur.getString(6));
					station.setProgram(cur.getString(7));
					station.setCountry(cur.getString(8));
					station.setLastupdate(new Date(cur.getLong(9)));
					String stateString = cur.getString(10);
					if (stateString != null && stateString.length() > 0) {
						
						station.setSyncState(SyncDB.SyncState.valueOf(stateString));
					}
					station.setSyncid(cur.getLong(11));
					station.setFormat(cur.getString(12));

					stationList.add(station);
				}
			} catch (Exception e) {
				Log.i("error","error",e);
			} finally {
				cur.close();
			}
		} 
		// Sorted in FMStation's natural order, on every path including the empty one.
		Collections.sort(stationList);
		return stationList;
	}
	
	/**
	 * Asks the server for a country's best stations and fills their details from stationlist,
	 * keeping the server's order. onlyCache reads only the adapter's cache; otherwise the request
	 * has a 4 second timeout and one reconnect. The thread policy is set to permit everything so
	 * the request can run on the calling thread.
	 */
	@SuppressLint("NewApi")
	public List<FMStation> getFMStationListByCountry(String fmServer, Country country, boolean onlyCache) {
		
		  if (android.os.Build.VERSION.SDK_INT > 8) {
			  StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			  StrictMode.setThreadPolicy(policy);	  
		  }
		ArrayList<FMStation> stationList = new ArrayList<FMStation>();
		HashMap<Integer,Integer> posList = new HashMap<Integer, Integer>();
		
		JSONBaseAdapter jsonAdapter = new JSONBaseAdapter();
		jsonAdapter.setActionId(JSONAction.GET_BESTSTATIONS.getAction());
		jsonAdapter.setActionidExtension(country.name());
		
		jsonAdapter.setTimeout(4000);
        jsonAdapter.setMaxReconnect(1);
        
		if (!onlyCache) {
			jsonAdapter.setExpireHours(10);
		}
		Cursor cur = null;
		try {
			jsonAdapter.put("country", country.name());
			JSONBaseAdapter jba = null;
			if (onlyCache) {
				jba = jsonAdapter.getFromUrl(fmServer,"", JSONBaseAdapter.ResultType.CACHE_ONLY);
			} else {	
				jba = jsonAdapter.getFromUrl(fmServer,"");
			}

			@SuppressWarnings("unused")
			JSONArray jaIn = new JSONArray();
			jaIn = jba.getJSONArray("stationList");
			String stationids = "";
			for (int counter = 0; counter < jaIn.length(); counter++){
				JSONObject joStationData = jaIn.getJSONObject(counter);
				
				FMStation station = new FMStation();
				station.setId(joStationData.getInt("id"));
				stationids = stationids + joStationData.getInt("id") + ",";
				stationList.add(station);
				// Maps each id to its position in the server list so rows, which come back in any
				// order, land in the right slot. A repeated id keeps only its last position, and
				// the earlier copy stays nameless and is filtered out.
				posList.put(station.getId(), counter);
			}
			// Cuts the trailing comma so the list fits the IN clause; ids come from getInt, so
			// only digits are inserted into the SQL.
			if (stationids.endsWith(",")) {
				stationids = stationids.substring(0,  stationids.length() - 1); 
			}

			Crypt crypt = Crypt.getInstance();
			String sqlString = "select _id, url,name,description,keywords,genre,home,program,country," +
					"lastupdate, syncstate,syncid, format  from  stationlist  where _id in ("+stationids+") and name is not null  ";
			cur = null;
			try {
				cur = sqliteDb.rawQuery(sqlString, null);
				
				// One init for the batch; a failed decrypt re-inits and retries once, and a second
				// failure ends the loop through the inner catch, leaving later stations nameless.
				crypt.init();
				while (cur.moveToNext()) {
					int index = posList.get(cur.getInt(0));
					FMStation station = stationList.get(index);
					station.setId(cur.getInt(0));
					try {
						station.setUrl(crypt.decrypt(cur.getString(1)));
					} catch (Exception e) {
						crypt.init();
						station.setUrl(crypt.decrypt(cur.getString(1)));
					}
					station.setName(cur.getString(2));
					station.setDescription(cur.getString(3));
					station.setKeywords(cur.getString(4));
					station.setGenre(cur.getString(5));
					station.setHome(cur.getString(6));
					station.setProgram(cur.getString(7));
					station.setCountry(cur.getString(8));
					station.setLastupdate(new Date(cur.getLong(9)));
					String stateString = cur.getString(10);
					if (stateString != null && stateString.length() > 0) {
						
						station.setSyncState(SyncDB.SyncState.valueOf(stateString));
					}
					station.setSyncid(cur.getLong(11));
					station.setFormat(cur.getString(12));


				}
				cur.close();
			} catch (Exception e) {
		   		Log.e("error","Fehler",e);
			}finally {
				try {
					cur.close();
				} catch (Exception e) {};
			}	

		} catch (Exception e) {
			Log.e("error","Fehler",e);
		} finally {
			try {
				cur.close();
			} catch (Exception e) {};
		}	
		
		// Stations never matched locally still have no name and are dropped here, so the result
		// may be shorter than the server list.
		ArrayList<FMStation> returnList = new ArrayList<FMStation>();
		for (FMStation fmStation : stationList) {
			if (fmStation.getName() != null && fmStation.getName().length() > 0) {
				returnList.add(fmStation);
			}
		}
		
		return returnList;
	}

	public List<FMStation> getFMStationListByCountry(String fmServer, Country country) {
		return getFMStationListByCountry(fmServer, country, false);
	}
	/**
	 * Asks the server for stations related to the given ones and fills details from stationlist in
	 * server order. The station id is used as the action extension only for a single input
	 * station. Requests use a 5 second timeout and two reconnects. An empty input still sends an
	 * empty stationids value; the length check avoids substring on an empty string.
	 */
	public List<FMStation> getFMStationListRelated(String fmServer,List<FMStation> fmStations, boolean onlyCache) {
		ArrayList<FMStation> stationList = new ArrayList<FMStation>();
		String stationids = "";
		for (FMStation fmStation : fmStations) {
			stationids = stationids + fmStation.getId() + ",";
		}
		
		if (stationids.length() > 0) {
			stationids = stationids.substring(0,  stationids.length() - 1); 
		}
		HashMap<Integer,Integer> posList = new HashMap<Integer, Integer>();
		JSONBaseAdapter jsonAdapter = new JSONBaseAdapter();
		jsonAdapter.setActionId(JSONAction.GET_RELATEDSTATIONS.getAction());
		
		jsonAdapter.setTimeout(5000);
		jsonAdapter.setMaxReconnect(2);
		if (fmStations != null && fmStations.size() == 1) {
			jsonAdapter.setActionidExtension(String.valueOf(fmStations.get(0).getId()));
		}
		if (!onlyCache) {
			jsonAdapter.setExpireHours(2);
		}
		Cursor cur = null;
		try {
			jsonAdapter.put("stationids", stationids);
			JSONBaseAdapter jba = null;
			if (onlyCache) {
				jba = jsonAdapter.getFromUrl(fmServer,"", JSONBaseAdapter.ResultType.CACHE_ONLY);
			} else {
				
				jba = jsonAdapter.getFromUrl(fmServer,"");
			}

			@SuppressWarnings("unused")
			JSONArray jaIn = new JSONArray();
			jaIn = jba.getJSONArray("stationList");
			// Reused to collect the ids from the server reply for the local query.
			stationids = "";
			for (int counter = 0; counter < jaIn.length(); counter++){
				JSONObject joStationData = jaIn.getJSONObject(counter);
				
				FMStation station = new FMStation();
				station.setId(joStationData.getInt("id"));
				stationids = stationids + joStationData.getInt("id") + ",";
				stationList.add(station);
				posList.put(station.getId(), counter);
			}
			if (stationids.endsWith(",")) {
				stationids = stationids.substring(0,  stationids.length() - 1); 
			}

			Crypt crypt = Crypt.getInstance();
			String sqlString = "select _id, url,name,description,keywords,genre,home,program,country," +
					"lastupdate, syncstate,syncid, format  from  stationlist  where _id in ("+stationids+") ";
			cur = null;
			try {
				cur = sqliteDb.rawQuery(sqlString, null);
				
				crypt.init();
				while (cur.moveToNext()) {
					int index = posList.get(cur.getInt(0));
					FMStation station = stationList.get(index);
					station.setId(cur.getInt(0));
					try {
						station.setUrl(crypt.decrypt(cur.getString(1)));
					} catch (Exception e) {
						crypt.init();
						station.setUrl(crypt.decrypt(cur.getString(1)));
					}
					station.setName(cur.getString(2));
					station.setDescription(cur.getString(3));
					station.setKeywords(cur.getString(4));
					station.setGenre(cur.getString(5));
					station.setHome(cur.getString(6));
					station.setProgram(cur.getString(7));
					station.setCountry(cur.getString(8));
					station.setLastupdate(new Date(cur.getLong(9)));
					String stateString = cur.getString(10);
					if (stateString != null && stateString.length() > 0) {
						
						station.setSyncState(SyncDB.SyncState.valueOf(stateString));
					}
					station.setSyncid(cur.getLong(11));
					station.setFormat(cur.getString(12));


				}
				cur.close();
				// Stationen ohne Namen entfernen; über eine Kopie iterieren
				ArrayList<FMStation>  copyList =  new ArrayList<FMStation> (stationList);
				for (FMStation fmStation : copyList) {
					if (fmStation.getName() == null || fmStation.getName().length() == 0) {
						stationList.remove(fmStation);
					}
				}
				
			} catch (Exception e) {
		   		Log.e("error","Fehler",e);
				// The same removal runs after a failed query, so stations filled before the
				// failure are still returned.
				for (FMStation fmStation : new ArrayList<FMStation>(stationList)) {
					if (fmStation.getName() == null || fmStation.getName().length() == 0) {
						stationList.remove(fmStation);
					}
				}
			}finally {
				try {
					cur.close();
				} catch (Exception e) {};
			}	

		} catch (Exception e) {
	   		
		}finally {
			try {
				cur.close();
			} catch (Exception e) {};
		}	
		return stationList;
	}

	/**
	 * Stores the encrypted url for the station id in its own transaction, then runs
	 * correctPlaylistEntries so playlist entries matched by station name take the new url.
	 * Failures are logged at info level only.
	 */
	public void updateFMStationUrl(FMStation station){
		try {
			Crypt crypt = Crypt.getInstance();
			crypt.init();
			String urlVar = crypt.encrypt(station.getUrl());
			sqliteDb.beginTransaction();
			String sqlString = "update stationlist  " +
					" set  url = '"+urlVar+"'  where _id = "+station.getId();
			sqliteDb.execSQL(sqlString);
			sqliteDb.setTransactionSuccessful();
			sqliteDb.endTransaction();	
			correctPlaylistEntries();
		} catch (Exception e) {
			Log.i("info","to Ignore:"+e.getMessage());
		} 
	}

	/**
	 * Finds a row only when encrypting the url gives exactly the stored text. When nothing
	 * matches, getInt on the empty cursor throws and the silent catch returns a blank FMStation,
	 * so callers check the name. The url set on the result is the stored, encrypted value.
	 */
	public FMStation getFMStation(String url) {
		FMStation station = new FMStation();
		Cursor cur = null;
		try {
			Crypt crypt = Crypt.getInstance();
			crypt.init();
			String urlVar = crypt.encrypt(url);
			String sqlString = "select _id, url,name,description,keywords,genre, home,program,country," +
					" lastupdate, syncstate,syncid, format  from  stationlist  where url = '"+urlVar+"' ";
			cur = null;
			try {
				cur = sqliteDb.rawQuery(sqlString, null);
				cur.moveToFirst();
				station.setId(cur.getInt(0));
				station.setUrl(cur.getString(1));
				station.setName(cur.getString(2));
				station.setDescription(cur.getString(3));
				station.setKeywords(cur.getString(4));
				station.setGenre(cur.getString(5));
				station.setHome(cur.getString(6));
				station.setProgram(cur.getString(7));
				station.setCountry(cur.getString(8));
				station.setLastupdate(new Date(cur.getLong(9)));
				String stateString = cur.getString(10);
				if (stateString != null && stateString.length() > 0) {
					
					station.setSyncState(SyncDB.SyncState.valueOf(stateString));
				}
				station.setSyncid(cur.getLong(11));
				station.setFormat(cur.getString(12));

				cur.close();
			} catch (Exception e) {
		   		
			}finally {
				try {
					cur.close();
				} catch (Exception e) {};
			}	

		} catch (Exception e) {
			Log.i("info","to Ignore:"+e.getMessage());
		} finally {
			try {
				cur.close();
			} catch (Exception e) {};
		}	
		return station;
	}

	/**
	 * Like the url lookup, but by _id; a missing row is logged and a blank FMStation is returned.
	 */
	public FMStation getFMStation(int stationId) {
		FMStation station = new FMStation();
		Cursor cur = null;
		try {
			String sqlString = "select _id, url,name,description,keywords,genre,home,program,country," +
					"lastupdate,syncstate,syncid, format  from  stationlist  where _id = "+stationId;
			cur = null;
			try {
				cur = sqliteDb.rawQuery(sqlString, null);
				cur.moveToFirst();
				station.setId(cur.getInt(0));
				station.setUrl(cur.getString(1));
				station.setName(cur.getString(2));
				station.setDescription(cur.getString(3));
				station.setKeywords(cur.getString(4));
				station.setGenre(cur.getString(5));
				station.setHome(cur.getString(6));
				station.setProgram(cur.getString(7));
				station.setCountry(cur.getString(8));
				station.setLastupdate(new Date(cur.getLong(9)));
				String stateString = cur.getString(10);
				if (stateString != null && stateString.length() > 0) {
					
					station.setSyncState(SyncDB.SyncState.valueOf(stateString));
				}
				station.setSyncid(cur.getLong(11));
				station.setFormat(cur.getString(12));

				cur.close();
			} catch (Exception e) {
		   		Log.e("error","Fehler",e);
			}finally {
				try {
					cur.close();
				} catch (Exception e) {};
			}	

		} catch (Exception e) {
			Log.i("info","to Ignore:"+e.getMessage());
		} finally {
			try {
				cur.close();
			} catch (Exception e) {};
		}	
		return station;
	}

	/**
	 * Returns the newest lastupdate plus 2000 ms, for example 1,000,000 becomes 1,002,000; a query
	 * error returns 0.
	 */
	public long getSynchronizeDate() {
		checkTables();
		
		String sqlString = " select max(lastupdate)  from stationlist ";
    	long lastupdate = 0;
		Cursor cur = null;
		
		try {
			cur = sqliteDb.rawQuery(sqlString, null); 
			if (cur.moveToNext()) {
				lastupdate = cur.getLong(0) + 2000;
			}
		} catch (Exception e) {
			Log.e("error","fehler bei sql: "+ sqlString, e);
			lastupdate = 0;
		} finally {
			try {
				cur.close();
			} catch (Exception e) {
				Log.e("error","Fehler",e);
			}
		}
		
		return lastupdate;

	}

	

}
