package com.dorlenex.tracker.fm.db;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.obvizo.library.i18n.T;
import com.obvizo.library.i18n.Texte;
import com.dorlenex.tracker.crypt.Crypt;
import com.dorlenex.tracker.fm.entities.FMPlaylistEntry;
import com.dorlenex.tracker.fm.entities.FMStation;
import com.dorlenex.tracker.media.entities.Playlist;

import java.util.ArrayList;
import java.util.List;

/**
 * Datenbank-Adapter fuer Radio-Playlists und die Playhistory.
 */
public class FmPlaylistDbAdapter extends TrackerDbAdapter {
	
	public enum CurrentPlaylistType {MEDIA, MAX, POS, RADIO};

	public enum CurrentPlaylistPosition { NEXT, PREV, CURRENT };

	/**
     * Oeffnet die Datenbank.
     * 
     * @param context Context.
     * @return FmPlaylistDbAdapter
     */
    public static FmPlaylistDbAdapter getInstance(Context context) {
    	// Each call builds and opens a new adapter; nothing is shared between calls.
    	FmPlaylistDbAdapter db = new FmPlaylistDbAdapter();

        db.open(context);
        return db;
    }

	/**
     * Keine Pruefung noetig; die Tabellen werden in initPlaylist und initPlaylistHistory angelegt.
     */
    @Override
    protected void checkTables() {
    	return;
    }

    /**
     * Prueft, ob die Playlist-Tabellen existieren: radioplaylist, radioplaylistentry
     * Falls nicht, werden sie angelegt
     * 
     */
    public void initPlaylist() {
    	Cursor pCursor = null;
    	try {
    		String sqlString = null;
    		// Test: radioplaylist

    		sqlString = "select count(*) from " +
    				" (select name, type, sortid from radioplaylist) ";

    		// The count only probes the schema. Selecting exactly these columns fails if the table
    		// or any listed column is missing, which sends control to the catch and rebuilds the
    		// table. The count value itself is discarded.
    		pCursor = sqliteDb.rawQuery (sqlString, null);
    		
    		pCursor.moveToFirst();
    		pCursor.getInt(0);
    		pCursor.close();

    		// Test: radioplaylistentry

    		sqlString = "select count(*) from " +
			" (select playlistid,name,url,sortid from radioplaylistentry) ";

    		pCursor = sqliteDb.rawQuery (sqlString, null);
    		pCursor.moveToFirst();
    		pCursor.getInt(0);
    		pCursor.close();

    	} catch (Exception ignore) {
    		try {
    			// When the probe fails, the drop discards every stored playlist. Only the seeded
    			// LAST_PLAYED row comes back.
    			sqliteDb.execSQL("drop table radioplaylist");
        	} catch (Exception ignore2) {
        	}

    		try {
            	sqliteDb.execSQL("create table radioplaylist " +
                		" ( _id integer primary key autoincrement, " +
                			"   name text not null, type text not null,sortid integer )");

            	// Seeds the single A_LAST playlist with sortid 1, so playlists added later through
            	// updatePlaylist sort after it.
            	sqliteDb.execSQL("insert into radioplaylist " +
                		" (name, type,sortid ) " +
                		"   values " +
                		"   ('LAST_PLAYED', '"+Playlist.Type.A_LAST.toString()+"',1 )" );

        		
            } catch (Exception ignore2) {
            }

    		try {
            	// The entry table is not dropped first, so if it already exists this create fails
            	// and is only logged.
            	sqliteDb.execSQL("create table radioplaylistentry " +
                		" ( _id integer primary key autoincrement, " +
                			"   playlistid integer not null," +
                			"   name text not null," +
                			"   url text not null," +
                			"   sortid integer)" );
            } catch (Exception ignore2) {
            	Log.i("info", ignore2.getMessage());
            }
    		
    	}finally {
    		try {
    			// pCursor may be null here or already closed; both cases are swallowed.
    			pCursor.close();
    		} catch (Exception ignore) {
    		}
    	}    	
    }

    /**
     * Prueft, ob die Tabelle radioplayhistory existiert; wird angelegt, wenn nicht.
     * 
     */
    public void initPlaylistHistory() {
    	Cursor pCursor = null;
    	try {
    		String sqlString = null;
    		// Test: radioplayhistory

    		sqlString = "select count(*) from " +
    				" (select createtime,name, url from radioplayhistory) ";

    		// Same probe as in initPlaylist. It fails when radioplayhistory or one of createtime,
    		// name or url is missing.
    		pCursor = sqliteDb.rawQuery (sqlString, null);
    		pCursor.moveToFirst();
    		pCursor.getInt(0);
    		pCursor.close();

    	} catch (Exception ignore) {
    		try {
    			sqliteDb.execSQL("drop table radioplayhistory");
        	} catch (Exception ignore2) {
        	}
    		
    		try {
    			sqliteDb.execSQL("create table radioplayhistory " +
            		" ( _id integer primary key autoincrement, " +
            			"   createtime DATE, " +
						"   name text not null, " +
            			"   url text not null) " );

            	sqliteDb.execSQL("create index i_radioplayhistory_createtime on radioplayhistory (createtime) " );
            	sqliteDb.execSQL("create index i_radioplayhistory_url on radioplayhistory (url) " );
            } catch (Exception ignore2) {
            	Log.i("info", ignore2.getMessage());
            }

    	
    	}finally {
    		try {
    			pCursor.close();
    		} catch (Exception ignore) {
    		}
    	}    	
    }
    
    /**
     * Sortiert die Playlist neu.
     * 
     * @param playlist Playlist
     * @param move Playlist nach oben oder unten verschieben
     */
    public void movePlaylist(Playlist playlist, Move move) throws SQLException {
    	// The playlist is located by its id among all playlists ordered by sortid.
    	initPlaylist();
    	sqliteDb.beginTransaction();
    	Crypt crypt = Crypt.getInstance();
    	crypt.init();
    	
    	String sqlString = "select  _id " +
				" from radioplaylist  order by sortid ";

    	ArrayList<String> idList = new ArrayList<String>();
    	ArrayList<String> sortedIdList = new ArrayList<String>();
		Cursor cursor = sqliteDb.rawQuery(sqlString, null);
		try {
			if (cursor != null) {
				while (cursor.moveToNext()) {
					idList.add(String.valueOf( cursor.getInt(0) ));
			    }
				sortedIdList = moveUpDown(idList, String.valueOf(playlist.getId()), move);
			}
			
			sqlString = "update radioplaylist " +
   			"   set sortid =  ? " +
   			" where _id =  ? ";

			SQLiteStatement stmt = sqliteDb.compileStatement(sqlString);
			// Sort ids are rewritten densely from 1 in list order, which closes gaps. For example,
			// ids [4, 7, 9] get sortid 1, 2, 3.
			int sortCounter = 0;
			for (String idString:sortedIdList) {
				sortCounter++;
				stmt.bindLong(1, sortCounter);
				stmt.bindLong(2, Integer.valueOf(idString));
				stmt.execute();
		    }
		} catch (Exception ignore) {
		}	
		finally {
			try {
				cursor.close();
			} catch (Exception ignore) {

			}	
		}

    	// Errors inside the update loop are caught above, so whatever updates already ran are
    	// committed.
    	sqliteDb.setTransactionSuccessful();
		sqliteDb.endTransaction();
    }
    
    /**
     * Gibt einen Cursor auf alle Playlists der Datenbank zurueck.
     * 
     * @return Cursor mit _id, name, sortid, type.
     * @throws SQLException Fehler bei der Suche in der Datenbank.
     */
    public Cursor getAllPlaylistsCursor() throws SQLException {
    	// Tabelle erzeugen, wenn sie fehlt
    	initPlaylist();

    	String sqlString = "select _id, name,sortid,type from radioplaylist order by sortid ";
        Cursor pCursor = sqliteDb.rawQuery (sqlString, null);

        return pCursor;
    }    

    /**
     * Gibt die Playlist der Datenbank zurueck.
     * 
     * @return List<Playlist> Playlist-Liste.
     * @throws SQLException Fehler bei der Suche in der Datenbank.
     */
    public List<Playlist> getAllPlaylists() throws SQLException {
    	List<Playlist> returnList = new ArrayList<Playlist>();
    	Cursor cursor = null;
    	try {
    		cursor = getAllPlaylistsCursor();
    		while (cursor.moveToNext()) {
    			Playlist playlist = new Playlist();
    			playlist.setId(cursor.getInt(0));
    			playlist.setName(cursor.getString(1));
    			// Type.valueOf throws for a type string with no enum constant. The catch then
    			// returns the playlists read up to that row.
    			playlist.setType(Playlist.Type.valueOf(cursor.getString(3)));

    			returnList.add(playlist);
    	    }
    	} catch (Exception e) {
    		Log.e("error", "Fehler", e);
    	}finally {
    		try {
    			cursor.close();
    		} catch (Exception ignore) {
    		}
    	}
    	
        return returnList;
    }
    
    /**
     * Gibt die letzte Playlist zurueck.
     * 
     * @return Letzte Playlist.
     */
    public Playlist getLastPlaylist() throws SQLException {
    	Playlist returnPlaylist = null;
    	List<Playlist> playlistList = getAllPlaylists();
    	
    	for (Playlist playlist:playlistList) {
    		// There is no break, so with several A_LAST rows the one with the highest sortid wins.
    		// Returns null when there is none.
    		if (playlist.getType() == Playlist.Type.A_LAST) {
    			returnPlaylist = playlist;
    		}
    	}
    	
    	return returnPlaylist;
    }    

    /**
     * Gibt alle normalen Playlists zurueck.
     * 
     * @return Playlists
     */
    public Cursor getNormalPlaylistsCursor() throws SQLException {
    	// Tabelle erzeugen, wenn sie fehlt
    	initPlaylist();

    	// Returns only D_NORMAL playlists; the history playlists are left out.
    	String sqlString = "select _id, name from radioplaylist where type = '" +
    						Playlist.Type.D_NORMAL.toString()+"' ";
        Cursor pCursor = sqliteDb.rawQuery (sqlString, null);

        return pCursor;
    }


    /**
     * Gibt die Playlist-Eintraege der Datenbank zurueck.
     * 
     * @param playlistId PlaylistId.
     * @return ArrayList<FMPlaylistEntry> Playlist-Eintraege-Liste.
     * @throws SQLException Fehler bei der Suche in der Datenbank.
     */
    public ArrayList<FMPlaylistEntry> getPlaylistEntries(int playlistId) {

    	// Tabelle erzeugen, wenn sie fehlt
    	initPlaylist();
    	
    	ArrayList<FMPlaylistEntry> entryList = new ArrayList<FMPlaylistEntry>();

        // The inner join drops entries whose stored url has no equal row in stationlist. The
        // comparison uses the stored, encrypted string as is.
        String sqlString = "select a._id as _id ,a.name as name,a.url as url, b.country as country " +
        		" from radioplaylistentry a, stationlist b where a.url = b.url " +
        		" and a.playlistid = " +playlistId +" order by a.sortid ";
        Cursor cursor = sqliteDb.rawQuery (sqlString, null);
        Crypt crypt = Crypt.getInstance();
    	crypt.init();
        
        try {
        	while (cursor.moveToNext()) {
        		FMPlaylistEntry entry = new FMPlaylistEntry();
        		entry.setId(cursor.getInt(0));
        		entry.setName(cursor.getString(1));
                // A failed decrypt reinitialises crypt and retries once. A second failure ends the
                // loop through the outer catch, and the entries read so far are returned.
                try {
                	entry.setUrl(crypt.decrypt(cursor.getString(2)));
                } catch (Exception e) {
                	crypt.init();
                	entry.setUrl(crypt.decrypt(cursor.getString(2)));
                }
        		entry.setCountry(cursor.getString(3));

        		entryList.add(entry);
    	    }
        } catch (Exception e) {

        }finally {
        	cursor.close();
        }

        return entryList;
    }
    
    /**
     * Erzeugt ein Playlist-Eintrag in der Datenbank.
     * 
     * @param playlistId PlaylistId.
     * @param stationName Name.
     * @param url URL.
     * @throws SQLException Fehler bei der Suche in der Datenbank.
     */
    public void insertPlaylistEntry(int playlistId, String stationName, String url) throws SQLException {
    	// Tabelle erzeugen, wenn sie fehlt
    	initPlaylist();

    	// Die URL wird verschluesselt gespeichert
		Crypt crypt = Crypt.getInstance();
		crypt.init();
    	
    	// The duplicate test compares the freshly encrypted url with the stored one. It only finds
    	// a duplicate when encrypt returns the same text for the same url.
    	String sqlString = "select  count(*) from radioplaylistentry " +
    				" where name = '" +quoteSql(stationName) +
    				"' and url =  '" +quoteSql(crypt.encrypt(url)) + 
    				"' and playlistid =  " +playlistId;

		Cursor cursor = sqliteDb.rawQuery(sqlString, null);
		cursor.moveToFirst();
		int anzCount = cursor.getInt(0);
		cursor.close();

		int sortid = 1;		
    	sqlString = "select  max(sortid) from radioplaylistentry " +
		" where playlistid =  " +playlistId;

		cursor = sqliteDb.rawQuery(sqlString, null);
		try {
			cursor.moveToFirst();
			// max(sortid) is NULL for an empty playlist and getInt reads that as 0, giving sortid
			// 1. With sortids 1 to 3 present, the new entry gets 4.
			sortid = cursor.getInt(0)+1;
		} catch (Exception ignore) {
		}	
		finally {
			try {
				cursor.close();
			} catch (Exception ignore) {
			}	
		}

    	// Count and sortid are read outside the transaction. Nothing is written when the same name
    	// and url are already in this playlist.
    	if (anzCount == 0) {
        	sqliteDb.beginTransaction();

    		sqlString = "insert into radioplaylistentry " +
                		" (playlistid,name,url,sortid) " +
                		" values " +
                		"  (" +playlistId +",'"+
                		quoteSql(stationName)+
                		"','"+crypt.encrypt(url)+
                		"',"+sortid+")";
        	sqliteDb.execSQL(sqlString);
        	sqliteDb.setTransactionSuccessful();
    		sqliteDb.endTransaction();
    	}
    }    

    /**
     * Sortiert die Playlist-Eintraege neu.
     * 
     * @param station FMStation
     * @param move Playlist-Eintrag nach oben oder unten verschieben
     * @param playlistId PlaylistId.
     * 
     */
    public void movePlaylistEntry(FMStation station, Move move, int playlistId) throws SQLException {
    	initPlaylist();
    	sqliteDb.beginTransaction();
    	Crypt crypt = Crypt.getInstance();
    	crypt.init();
    	
    	String sqlString = "select  url " +
				" from radioplaylistentry  where playlistId =  " +playlistId+
    			" order by sortid ";

    	ArrayList<String> urlList = new ArrayList<String>();
    	ArrayList<String> sortedUrlList = new ArrayList<String>();
		Cursor cursor = sqliteDb.rawQuery(sqlString, null);
		try {
			if (cursor != null) {
				while (cursor.moveToNext()) {
					urlList.add(cursor.getString(0));
			    }
				// The station url is encrypted so it can be found in urlList, which holds the
				// stored form.
				sortedUrlList = moveUpDown(urlList, crypt.encrypt(station.getUrl()), move);
			}
			
			sqlString = "update radioplaylistentry " +
   			"   set sortid =  ? " +
   			" where url =  ? and playlistid = " +playlistId;

			SQLiteStatement stmt = sqliteDb.compileStatement(sqlString);
			int sortCounter = 0;
			for (String url:sortedUrlList) {
				sortCounter++;
				stmt.bindLong(1, sortCounter);
				stmt.bindString(2, url);
				stmt.execute();
		    }
		} catch (Exception ignore) {

		}	finally {
			try {
				cursor.close();
			} catch (Exception ignore) {

			}	
		}

    	sqliteDb.setTransactionSuccessful();
		sqliteDb.endTransaction();
    }
    
	/**
     * Loescht einen Playlist-Eintrag in der Datenbank.
     * 
     * @param type PlaylistType 
     * @param playlistId PlaylistId.
     * @param url URL.
     * @throws SQLException Fehler bei der Suche in der Datenbank.
     */
    public void deletePlaylistEntry(Playlist.Type type, int playlistId, String url) throws SQLException {
    	// Tabelle erzeugen, wenn sie fehlt
    	initPlaylist();
    	Crypt crypt = Crypt.getInstance();
    	crypt.init();

    	String sqlString = null;
    	// History types delete from radioplayhistory by url across the whole history and ignore
    	// playlistId. D_NORMAL deletes only within the given playlist, and any other type deletes
    	// nothing.
    	switch (type) {
    	case A_LAST:
    	case B_RECENT:
    		sqlString = "delete from radioplayhistory where  url = '" +quoteSql(url)+"'";
    		sqliteDb.execSQL(sqlString);
    		break;

    	case D_NORMAL:
        	sqlString = "delete from radioplaylistentry" +
        		" where playlistid = " +playlistId+ 
        				" and url = '" +crypt.encrypt(url)+"'";
        	sqliteDb.execSQL(sqlString);
    		break;
    	}

    }    
    
    /**
     * Loescht die PlaylistEintraege in der Datenbank.
     * 
     * @param playlistId PlaylistId.
     * @throws SQLException Fehler bei der Suche in der Datenbank.
     */
    public void deletePlaylistEntries(int playlistId) throws SQLException {
    	// Tabelle erzeugen, wenn sie fehlt
    	initPlaylist();

    	// A second adapter instance is opened just to read the playlist type, which decides below
    	// what gets deleted.
    	FmPlaylistDbAdapter dbAdapter = FmPlaylistDbAdapter.getInstance(context);
    	Playlist playlist = dbAdapter.getPlaylist(playlistId);

    	sqliteDb.beginTransaction();
    	
    	String sqlString = null;
    	// For A_LAST and B_RECENT every row of radioplayhistory is deleted. Every other type removes
    	// only this playlist's entries.
    	switch (playlist.getType()) {
    	case A_LAST:
    	case B_RECENT:
    		sqlString = "delete from radioplayhistory";
    		sqliteDb.execSQL(sqlString);
    		break;
    		
    	default:
        	sqlString = "delete from radioplaylistentry" +
        		" where playlistid = " +playlistId;
        	sqliteDb.execSQL(sqlString);
    		break;
    	}

    	sqliteDb.setTransactionSuccessful();
		sqliteDb.endTransaction();
    }    

    /**
     * Gibt die Playlist-Daten der Datenbank zurueck.
     * 
     * @param playlistId PlaylistId.
     * @return Playlist-Daten
     * @throws SQLException Fehler bei der Suche in der Datenbank.
     */
    public Playlist getPlaylist(int playlistId) throws SQLException {
    	// Tabelle erzeugen, wenn sie fehlt
    	initPlaylist();

    	Playlist playlist = new Playlist();
    	
        // Ids of 0 or below return the Playlist as constructed, without touching the database.
        if (playlistId > 0) {
			Cursor cursor = null;
        	try {
				cursor = sqliteDb.query(true, 
					"radioplaylist", 
					new String[] { 
						"_id", "name", "type"}, 
					"_id=" +playlistId, 
			        null,
			        null, 
			        null, 
					null, 
					null);
		        if (cursor != null) {
		            // When no row has this id, moveToFirst returns false and getInt throws. The
		            // catch logs it, and the Playlist comes back without the fields read here.
		            cursor.moveToFirst();

		            playlist.setId(cursor.getInt(0));
		            playlist.setName(cursor.getString(1));
		            playlist.setType(Playlist.Type.valueOf(cursor.getString(2)));

		            cursor.close();
		        }
        	} catch (Exception e) {
        		Log.i("error", "Fehler", e);
	        }finally {
	    		try {
	    			cursor.close();
	    		} catch (Exception e) {
	    			Log.i("error", "Fehler", e);
	    		}
	    	}
	    }

        return playlist;
    }    

    /**
     * Gibt die Playlist-Id anhand des Types zurueck
     * 
     * @param type Type
     * @return PlaylistId
     * @throws SQLException Fehler bei der Suche in der Datenbank.
     */
    public int getPlaylistIdByType(Playlist.Type type) throws SQLException {
    	// Tabelle erzeugen, wenn sie fehlt
    	initPlaylist();

    	String sqlString = "select  _id " +
    				" from radioplaylist  where type = '" +type.toString()+"'";

		Cursor cursor = null;
		// Returns 0 when no playlist has the type. With several, the first row SQLite returns is
		// used, since the query has no order.
		int playlistId = 0;
		try {
			cursor = sqliteDb.rawQuery(sqlString, null);
			cursor.moveToFirst();
			playlistId = cursor.getInt(0);
		} catch (Exception ignore) {
		}	

		if (cursor != null) {
			cursor.close();
		}		

        return playlistId;
    }    

    /**
     * Aktualisiert eine vorhandene Playlist oder erstellt einen neuen Eintrag in der Datenbank.
     * 
     * @param playlist Playlist. 
     * @return ID der Playlist.
     */
    public int updatePlaylist(Playlist playlist) {
    	// Tabelle erzeugen, wenn sie fehlt
    	initPlaylist();

    	int id = 0;
    	
    	// A positive id means an existing row. Only name and type change; sortid stays.
    	if (playlist.getId() > 0) {
        	String sqlString = "update radioplaylist  " +
        				"  set name = '" +quoteSql(playlist.getName())+ "', " +
        				"      type = '" +playlist.getType().toString()+ "'" +        				
        				" where _id = " +playlist.getId();
           	sqliteDb.execSQL(sqlString);
           	id = playlist.getId();
        } else {
    	
        	String sqlString = "select  max(sortid) from radioplaylist";

			Cursor cursor = sqliteDb.rawQuery(sqlString, null);
			// The 2 only survives if the query throws. On an empty table max is NULL, read as 0,
			// so sortid becomes 1. With sortids up to 5, the new playlist gets 6.
			int sortid = 2;
			try {
				cursor.moveToFirst();
				sortid = cursor.getInt(0)+1;
			} catch (Exception ignore) {
			}	
			finally {
				try {
					cursor.close();
				} catch (Exception ignore) {
				}	
			}

        	sqliteDb.beginTransaction();
        	sqlString = "insert into radioplaylist " +
                		" (name,type,sortid) " +
                		" values " +
                		"  ('" +quoteSql(playlist.getName())+"'," +
                		"  '"+playlist.getType().toString()+"',"+sortid+")";
           	sqliteDb.execSQL(sqlString);
    		sqliteDb.setTransactionSuccessful();
    		sqliteDb.endTransaction();
    		
    		// The new id is looked up by name, which the schema does not keep unique. The highest
    		// matching id is the row just inserted.
    		sqlString = "select  max(_id) from radioplaylist " +
			" where name = '" +quoteSql(playlist.getName()) +"'";

    		cursor = sqliteDb.rawQuery(sqlString, null);
    		try {
    			cursor.moveToFirst();
    			id = cursor.getInt(0);
    		} catch (Exception ignore) {
    		}	
    		finally {
    			try {
    				cursor.close();
    			} catch (Exception ignore) {
    			}	
    		}
        }
    	return id;
    }    

    /**
     * Loescht die Playlist in der Datenbank.
     * 
     * @param playlist Playlist.
     */
    public void deletePlaylist(Playlist playlist) {
    	// Tabelle erzeugen, wenn sie fehlt
    	initPlaylist();

    	// Only the radioplaylist row is removed; its rows in radioplaylistentry stay.
    	if (playlist.getId() > 0) {
        	sqliteDb.beginTransaction();

        	String sqlString = "delete from radioplaylist " +
        				" where _id = " +playlist.getId();
        	sqliteDb.execSQL(sqlString);
        	sqliteDb.setTransactionSuccessful();
    		sqliteDb.endTransaction();
        }
    }    
 

    /**
     * Fuegt ein Playhistory-Eintrag in der Datenbank ein.
     * 
     * @param url Player-URL.
     * @param name Name.
     * @throws SQLException Fehler bei der Suche in der Datenbank.
     */
    public void insertPlayHistory(String url, String name) {
    	Crypt crypt = Crypt.getInstance();
		crypt.init();
		String cryptUrl = crypt.encrypt(url);

		initPlaylistHistory();

    	sqliteDb.beginTransaction();

    	// DATETIME('NOW') stores UTC text as YYYY-MM-DD HH:MM:SS, the same form that
    	// datetime('now','-30 days') yields. That lets the purge below compare the strings
    	// directly.
    	String sqlString = "insert into radioplayhistory " +
    				" (createtime,name,url) " +
    				" values "  +
    				" (DATETIME('NOW'), " +
    				"  '" +quoteSql(name)+"', " +
    				"  '" +cryptUrl+"')";
    	sqliteDb.execSQL(sqlString);
    	
    	// History bereinigen
    	sqlString = "delete from radioplayhistory where createtime < datetime('now','-30 days')";
    	// Runs on every insert inside the same transaction, so an entry older than 30 days is
    	// removed the next time anything is played.
    	sqliteDb.execSQL(sqlString);


    	sqliteDb.setTransactionSuccessful();
		sqliteDb.endTransaction();
    }    

    /**
     * Loescht die Playhistory-Eintraege in der Datenbank.
     * 
     * @throws SQLException Fehler bei der Suche in der Datenbank.
     */
    public void clearPlayHistory() throws SQLException {
    	// Tabelle erzeugen, wenn sie fehlt
    	initPlaylistHistory();

    	String sqlString = null;

    	sqlString = "delete from radioplayhistory ";
    	sqliteDb.execSQL(sqlString);
    }    


    /**
     * Gibt die Stations-IDs der zuletzt gespielten Eintraege kommagetrennt zurueck.
     * 
     * @return history
     */
    public String getHistoryIds() {
    	String idString = "";
    	initPlaylist();

    	// Letzte 20 Eintraege
		String sqlString = " select _id from  "+
		" (select b._id as _id, a.createtime as createtime from radioplayhistory a, "+
		"  stationlist b  where a.url = b.url "+
		"  order by createtime desc "+
		"  ) " +
		" group by _id "+
		" order by max(createtime) desc "+
		" limit 20 ";

		Cursor cursor = null;
		try {
			// Yields at most 20 distinct station ids, taken from history rows whose url matches a
			// stationlist row.
			cursor = sqliteDb.rawQuery(sqlString, null);
			while (cursor.moveToNext()) {
				// Ids are joined with a trailing comma, e.g. "12,7,3,". The result is empty when
				// nothing matches or the query fails.
				idString = idString + String.valueOf(cursor.getInt(0)) + ",";
			}
		} catch (Exception e) {
			Log.e("error", "Fehler", e);
			idString = "";
		}

		if (cursor != null) {
			cursor.close();
		}

    	return idString;
    }
    

    /**
     * Gibt die letzten x abgespielten Stationen anhand der Playhistory.
     * 
     * @param limit Anzahl
     * @return ArrayList<FMPlaylistEntry> Eintraege.
     */
    public ArrayList<FMPlaylistEntry> getLastPlayed(int limit) {
    	initPlaylistHistory();

    	ArrayList<FMPlaylistEntry> entryList = new ArrayList<FMPlaylistEntry>();

		// Produces one row per name, url and country with its latest createtime, newest first;
		// limit is appended as given. In SQLite, the bare a._id next to max() comes from the row
		// holding that maximum.
		String sqlString = "select _id, name,url,country from " +
		 "	(select * from " +
		 "     (select a._id as _id, a.name as name ,a.url as url,max(createtime) as createtime,b.country as country" +
		" from radioplayhistory a, stationlist b where a.url = b.url "+
		" group by a.name,a.url,b.country ) " +
		" order by createtime desc) limit "+limit;
		
		Crypt crypt = Crypt.getInstance();
    	crypt.init();

    	Cursor cursor = null;
		try {
			cursor = sqliteDb.rawQuery(sqlString, null);
			while (cursor.moveToNext()) {
    			FMPlaylistEntry entry = new FMPlaylistEntry();
    			entry.setId(cursor.getInt(0));
    			entry.setName(cursor.getString(1));
                try {
                	entry.setUrl(crypt.decrypt(cursor.getString(2)));
                } catch (Exception e) {
                	crypt.init();
                	entry.setUrl(crypt.decrypt(cursor.getString(2)));
                }
                entry.setCountry(cursor.getString(3));
                entryList.add(entry);
	        }
    	} catch (Exception e) {
    	}finally {
    		try {
    			cursor.close();
    		} catch (Exception ignore) {
    		}
    	}
		
        return entryList;
    }

    /**
     * Gibt die letzten 30 abgespielten Stationen anhand der Playhistory.
     * 
     * @return ArrayList<FMPlaylistEntry> Eintraege.
     */
    public ArrayList<FMPlaylistEntry> getLastPlayed() {
    	return getLastPlayed(30);
    }

    /**
     * Gibt die meist abgespielten Radiostationen zurueck
     * 
     * @return ArrayList<FMPlaylistEntry> Eintraege.
     */
    public ArrayList<FMPlaylistEntry> getRecentPlayed() {
    	ArrayList<FMPlaylistEntry> entryList = new ArrayList<FMPlaylistEntry>();

		// Plays are counted per url and name, with the 30 most frequent first. _id is the highest
		// history id of each group.
		String sqlString = "select  _id, name, url , count from " +
		" (select max(a._id) as _id, "+
		"  a.name as name, a.url as url, count(*) as count "+
		"  from radioplayhistory a   "+
		" group by a.url,name) "+
		" order by count desc limit 30";

		Cursor cursor = null;
		try {
			cursor = sqliteDb.rawQuery(sqlString, null);
			while (cursor.moveToNext()) {
    			FMPlaylistEntry entry = new FMPlaylistEntry();
    			entry.setId(cursor.getInt(0));
    			entry.setName(cursor.getString(1));
    			// The url is passed on as stored in radioplayhistory, without decrypt, and no
    			// country is set.
    			entry.setUrl(cursor.getString(2));
                entryList.add(entry);
	        }
		} catch (Exception e) {
			Log.i("error", "error", e);
		}finally {
			try {
		        cursor.close();
			} catch (Exception ignore) {
		    }
		}
        
        return entryList;
    }

	public String[] getPlaylistNameArray(Cursor cursor, int column, Texte t) throws SQLException {    	
    	List<String> nameList = new ArrayList<String>();
    	// Reads column 1, which is the name column in both playlist cursors of this class, and
    	// maps each name through replacePlaylistName.
    	String[] nameArray = cursorToArray(cursor, 1);
    	for (int i = 0; i < nameArray.length; i++) {
    		nameList.add(replacePlaylistName(nameArray[i], t));
    	}
    	
    	return nameList.toArray(new String[nameList.size()]);
    }

	public String replacePlaylistName(String inName, Texte t) {
    	// Stored names such as LAST_PLAYED act as keys and are swapped for localized text. replace
    	// works on substrings, so a user-given name containing one of these keys is changed too.
    	String name = inName.replace("RECENT_PLAYED", t.get(T.RECENT_PLAYED));
		name = name.replace("LAST_PLAYED", t.get(T.LAST_PLAYED));
		name = name.replace("DEFAULT_PLAYLIST_NAME", t.get(T.DEFAULT_PLAYLIST_NAME));
		return name.replace("QUICKLIST", t.get(T.QUICKLIST));
    }

}
