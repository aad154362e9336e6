/*
 * Stores the player's playback state and its saved playlists in SQLite through the inherited
 * sqliteDb handle. The currentplaylist table holds the queue as MEDIA rows numbered by sortid, one
 * POS row whose sortid is the current queue position, and one RADIO row holding the station URL
 * plus a sortid used as a running flag. initPlaylist rebuilds that table unless the POS and RADIO
 * rows are both present, and insertCurrentPlaylist calls it before every write. Saved playlists
 * live in playlist and playlistentry, while the history-backed types A_LAST and B_RECENT read and
 * edit playhistory, which insertPlayHistory fills and trims to thirty days.
 */
package com.dorlenex.tracker.media.db;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.obvizo.library.i18n.Texte;
import com.dorlenex.tracker.fm.db.TrackerDbAdapter;
import com.dorlenex.tracker.media.entities.Media;
import com.dorlenex.tracker.media.entities.Playlist;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class PlaylistDbAdapter extends TrackerDbAdapter {


	/**
	 * The constant names, via toString, are the text written to and matched against the type
	 * column of currentplaylist.
	 */
	static public enum CurrentPlaylistType {
		MEDIA   //aktuelle Medienwiedergabe
		, MAX
		, POS  // merkt sich, wie weit in der aktuellen Medienwiedergabe gelesen wurde
		, RADIO  // gibt den aktuellen Sender an
	};

	/**
	 * Chooses which queue row getCurrentPlaylistUrl returns relative to the stored POS value.
	 */
	static public enum CurrentPlaylistPosition {
		NEXT
		, PREV
		, CURRENT
	};

	/**
	 * Each call builds and opens a fresh adapter, so callers do not share one instance.
	 */
	public static PlaylistDbAdapter getInstance(Context applicationContext) {
		PlaylistDbAdapter db = new PlaylistDbAdapter();
		db.open(applicationContext);
		return db;
	}


	/**
	 * Anlegen der Basisdatensätze, falls noch nicht vorhanden
	 */
	public void initPlaylist() {
		Cursor cursor = null;
		try
		{
			// The count is 2 only when one POS row and one RADIO row exist. Any other count, such
			// as 3 from a duplicate POS row, or a failing query because the table is missing,
			// reaches the catch and rebuilds the table, which discards the existing queue.
			String check = "select count(*) from currentplaylist where type in ('" + CurrentPlaylistType.POS.toString() + "','" + CurrentPlaylistType.RADIO.toString() + "')";
			cursor = sqliteDb.rawQuery(check, null);
			cursor.moveToFirst();
			int anzCount = cursor.getInt(0);
			cursor.close();
			if(anzCount != 2) {
				throw new IOException();
			}
		} catch(Exception e1) {
			// The drop fails when the table does not exist yet; that error is ignored so the
			// create still runs.
			try{sqliteDb.execSQL("drop table currentplaylist");} catch (Exception e) {}			
			try {
				sqliteDb.execSQL("create table currentplaylist "
						+" ( _id integer primary key autoincrement"
						+",   type text not null"
						+", url text"
						+",   sortid integer "
						+")");
				// Supports renameUrl, which finds rows by url.
				sqliteDb.execSQL("create index i_currentplay_url on currentplaylist (url) ");
				String sql = "";
				// POS starts at sortid 1, the first queue entry. RADIO starts with an empty url
				// and sortid 1, which isRadioStopped reads as stopped.
				sql = "insert into currentplaylist "
						+" ( type,url,sortid) "
						+"   values  ('" + CurrentPlaylistType.POS.toString() + "','',1   " 
						+")";
				sqliteDb.execSQL(sql);
				sql = "insert into currentplaylist "
						+" ( type,url,sortid) "
						+"   values  ('" + CurrentPlaylistType.RADIO.toString() + "','',1   " 
						+")";
				sqliteDb.execSQL(sql);
			} catch(Exception e) {
				Log.i("info", e.getMessage());
			}
		} finally {
			// The cursor is null if the query threw and is already closed on success, so any error
			// here is ignored.
			try{cursor.close();} catch(Exception e) {	}
		}		
	}

	/**
	 * URLs keep the list order, which becomes their sortid order in the queue.
	 */
	public void insertCurrentPlaylist(CurrentPlaylistType type, List<Media> mediaList, int position) {
		ArrayList<String> list = new ArrayList<String>();
		for(Media media : mediaList) {
			String url = media.getUrl();
			list.add(url);
		}
		insertCurrentPlaylist(type, list,position);
	}

	public void insertCurrentPlaylist(CurrentPlaylistType type, ArrayList<String> entries, int position) {
		String sql = "";
		try {
			// If the base rows were missing, this rebuild also resets RADIO, not only the type
			// being written.
			initPlaylist();
			switch(type){
			case MEDIA:
				// At most 2000 URLs are stored; later ones are skipped while sortId keeps
				// counting.
				int maxPosition = 2000;
				sqliteDb.beginTransaction();
				SQLiteStatement stmt = null;
				try {

				sql = "insert into currentplaylist"
						+" (type,url,sortid)"
						+ " values (?,?,?)" ;
				stmt = sqliteDb.compileStatement(sql);
				//entfernen, alles in der DB was die genannten Typen hat
				sqliteDb.execSQL("delete from currentplaylist where type in ('" + type.toString() + "','" + CurrentPlaylistType.POS.toString() + "')");
				int sortId = 0;
				for(String url : entries) {
					// The pre-increment makes sortids 1-based, so three URLs get 1, 2 and 3.
					if(++sortId <= maxPosition) {
						stmt.bindString(1, type.toString());
						stmt.bindString(2, url);
						stmt.bindLong(3, sortId);
						stmt.execute();
					}
				}
				// A position of 0 becomes 1, and anything above 2000 resets to 1. Negative values
				// and values past the list length are stored unchanged; getCurrentPlaylistUrl
				// later finds no row for those and resets POS to 1.
				if(position==0) {
					position += 1;
				} else if (position > maxPosition) {
					position = 1;
				}
				// The compiled insert is reused to write the POS row with an empty url.
				stmt.bindString(1, CurrentPlaylistType.POS.toString());
				stmt.bindString(2, "");
				stmt.bindLong(3, position);
				stmt.execute();			
				

				// If any step throws before this, endTransaction rolls back and the old queue and
				// POS remain. The exception then reaches the outer catch and is logged, not
				// rethrown.
				sqliteDb.setTransactionSuccessful();
				} finally {
					if (stmt != null) {
						stmt.close();
					}
					sqliteDb.endTransaction();
				}

				break;

			// Only one RADIO row is kept; the delete and insert run in one transaction.
			case RADIO://nur einen einzigen Sortsatz
				String url = "";
				try{
					sqliteDb.beginTransaction();
					sqliteDb.execSQL("delete from currentplaylist where type in ('" + type.toString() + "')");
					
					if(entries == null) {
						url = "";
					} else {

						// The last entry wins, so ["a","b"] stores "b". A null or empty list
						// stores an empty url.
						for(String x : entries) {
							url = x;
						}
					}
					String mySqlStr = "insert into currentplaylist"
							+" (type,url,sortid)"
							+ " values (?,?,?)" ;
					SQLiteStatement myStmt = sqliteDb.compileStatement(mySqlStr);
					try {
					myStmt.bindString(1, type.toString());
					myStmt.bindString(2, url);
					// For RADIO the position becomes the sortid flag that isRadioStopped checks
					// against 0.
					myStmt.bindLong(3, position);
					myStmt.execute();					
					
					} finally {
						myStmt.close();
					}
					sqliteDb.setTransactionSuccessful();
				} catch (Exception e) {
					Log.e("error", "Fehler",e);
				} finally {
					sqliteDb.endTransaction();
				}				
				break;
			default:

			}

		} catch(Exception e) {
			// Every failure ends here without being rethrown, so callers cannot tell whether the
			// write happened.
			Log.e("error", "Fehler bei Statement:" + sql, e);
		}
	}

	/** liest die aktuelle Url aus der currentplaylist
	 *  zusätzlich wird die Position in der currentplaylist verändert, die dann verwendet wird
	 */

	public String getCurrentPlaylistUrl(CurrentPlaylistPosition pos) {

		String url = "";
		int sortid = 1;
		Cursor cursor = null;

		String posSql = "";
		// NEXT and PREV shift the POS sortid by one inside the SQL; CURRENT leaves it unshifted.
		switch(pos) {
		case NEXT:
			posSql = " + 1 ";
			break;
		case PREV:
			posSql = " - 1 ";
			break;
		case CURRENT:
			break;
		default:
			break;
		}
		String sql ="";
		// The inner max takes the larger of the shifted POS value and the lowest MEDIA sortid.
		// PREV at position 1 yields 0, so max(0, 1) stays on entry 1. NEXT past the end matches no
		// row: with three entries and POS 3, NEXT looks for 4, getString throws, url stays empty
		// and sortid stays 1.
		sql = "select url, sortid from currentplaylist  where type = '" + CurrentPlaylistType.MEDIA.toString() + "' " 
				+" and sortid =  (select max(sortid) from  "
				+ "\t   (  "
				+ "\t   select (sortid " + posSql + ") as sortid from currentplaylist where type = '" + CurrentPlaylistType.POS.toString() + "'  "
				+ "\t   union all  "
				+ "\t   select min(sortid) as sortid from currentplaylist where type = '" + CurrentPlaylistType.MEDIA.toString() + "'  "
				+ "\t   )  "
				+ "\t  ) ";
		try{
			cursor = sqliteDb.rawQuery(sql, null);
			cursor.moveToFirst();
			url = cursor.getString(0); 
			sortid = cursor.getInt(1);
		} catch (Exception e) {
			Log.i("error", "Fehler",e);

		} finally {
			try{
				cursor.close();				
			} catch(Exception e) {}
		}
		// Runs even after a failed lookup, so the default sortid 1 wraps POS back to the first
		// entry. CURRENT rewrites the same value.
		sqliteDb.execSQL("update currentplaylist  set sortid = " + sortid + " where type = '" + CurrentPlaylistType.POS.toString() + "'");
		return url;
	}

	public List<Media> getCurrentMediaList() {
		ArrayList<Media> mediaList = new ArrayList<Media>();
		Cursor cursor = null;
		// There is no ORDER BY, so the result is not guaranteed to follow sortid order.
		String sql = "select url from currentplaylist  where type = '" + CurrentPlaylistType.MEDIA.toString() + "' ";
		try{
			// Each queued URL is turned into a Media through MediaDbAdapter.getMedia.
			MediaDbAdapter dbMedia = MediaDbAdapter.getInstance(context);
			cursor = sqliteDb.rawQuery(sql, null);
			String url = "";
			while(cursor.moveToNext()) {
				url = cursor.getString(0);
				mediaList.add(dbMedia.getMedia(url));
			}
		} catch (Exception e) {
			Log.i("error", "Fehler",e);
		} finally {
			try{
				cursor.close();
			} catch(Exception e) {}
		}
		return mediaList;

	}

	
	public String getCurrentRadioUrl()   {
		Cursor cursor = null;
		String url = null;
		try {
			// A missing RADIO row or a failing query gives an empty string.
			String sql = "select url from currentplaylist  where type = '" + CurrentPlaylistType.RADIO.toString() + "' ";
			cursor = sqliteDb.rawQuery(sql, null);
			cursor.moveToFirst();
			url = cursor.getString(0);
		} catch (Exception e) {
			url = "";
		} finally {
			try{cursor.close();} catch (Exception e) {}
		}
		return url;		

	}

	/** prüft den gespeicherten Sender:
	 *  läuft nur, wenn sortid 0 ist und die URL übereinstimmt
	 */
	public boolean isRadioStopped(String aktUrl)   {
		Cursor cursor = null;
		// Starts as stopped, so a missing row or any exception reports stopped.
		boolean result = true;
		try {
			String sql = "select sortid,url from currentplaylist  where type = '" + CurrentPlaylistType.RADIO.toString() + "' ";
			cursor = sqliteDb.rawQuery(sql, null);
			cursor.moveToFirst();
			int sortid = cursor.getInt(0);
			String url = cursor.getString(1);
			// Running only when the flag is 0 and the stored url equals aktUrl. A null aktUrl
			// therefore counts as stopped.
			if (sortid == 0 && url.equals(aktUrl)) { 
				result = false;
			} else {
				result = true;
			}
		} catch (Exception e) {
		} finally {
			try{cursor.close();} catch (Exception e) {}
		}
		return result;
	}

	public List<Playlist> getAllPlaylists() throws SQLException {
		ArrayList<Playlist> list = new ArrayList<Playlist>();
		Cursor cursor = null;
		try {
			// Rows come in type order. An unknown type string makes valueOf throw; the catch
			// swallows it and the playlists read so far are returned.
			String sql = "select _id, name,type from playlist order by type ";
			cursor = sqliteDb.rawQuery(sql, null);
			while(cursor.moveToNext()) {
				Playlist playlist = new Playlist();
				playlist.setId(cursor.getInt(0));
				playlist.setName(cursor.getString(1));
				playlist.setType(Playlist.Type.valueOf(cursor.getString(2)));
				list.add(playlist);
			}
			
		} catch (Exception e) {
		} finally {
			try{cursor.close();} catch (Exception e) {}
		}
		return list;
	}


	/**
	 * The caller gets an open cursor and must close it.
	 */
	public Cursor getNormalPlaylists() throws SQLException {
		String sql = "select _id, name from playlist where type = '" + Playlist.Type.D_NORMAL.toString() + "' ";
		Cursor cursor = sqliteDb.rawQuery(sql, null);
		return cursor;
	}

	public List<Media> getPlaylistEntries(int playlistId) {
		String sql = "select _id, name,url from  playlistentry where playlistid = " + playlistId;
		Cursor cursor = null;
		ArrayList<Media> list = new ArrayList<Media>();
		try{
			cursor = sqliteDb.rawQuery(sql, null);
			while(cursor.moveToNext()) {
				Media temp = new Media();
				temp.setId(cursor.getInt(0));
				temp.setName(cursor.getString(1));
				temp.setUrl(cursor.getString(2));
				list.add(temp);
			}
		} catch (Exception e) {
		} finally {
			try {
				cursor.close();				
			} catch(Exception e) {} 
		}
		return list;
	}

	public void insertPlaylistEntries(int playlistId, String name, String url) throws SQLException {
		// Prevents duplicates: an entry with the same name and url in the same playlist is
		// inserted only once.
		String sql = "select  count(*) from playlistentry  where name = '" + quoteSql(name) + "' and url =  '" + quoteSql(url) +  "' and playlistid =  " + playlistId;
		Cursor cursor = sqliteDb.rawQuery(sql, null);
		cursor.moveToFirst();
		int anzCount = cursor.getInt(0);
		cursor.close();
		if(anzCount == 0) {//wenn Media noch nicht drin ist
			sql="insert into playlistentry "
					+" (playlistid,name,url) "
					+" values "
					+" (" + playlistId + ",'" + quoteSql(name) + "','" + quoteSql(url) + "')";
			sqliteDb.execSQL(sql);
		}

	}

	/**
	 * History-backed types are copied from playhistory into the target playlist and the history
	 * row stays. Other types move the row by changing its playlistid.
	 */
	public void movePlaylistEntry(Playlist.Type type, int newPlaylistId, int entryId) throws SQLException {
		switch (type) {
		case A_LAST:
		case B_RECENT:
			String sql="insert into playlistentry  "
			+"   (playlistid,name,url)  " 
			+"   select " + newPlaylistId + " as playlistid, name, url  "
			+"   from playhistory where _id = " + entryId ;
			sqliteDb.execSQL(sql);
			break;
		default:
			sql = "update playlistentry  "
			+"   set playlistid = " + newPlaylistId + " where _id = " + entryId;
			sqliteDb.execSQL(sql);
			break;      			
		}

	}

	/**
	 * For A_LAST and B_RECENT the id refers to a playhistory row; otherwise to a playlistentry
	 * row.
	 */
	public void deletePlaylistEntry(Playlist.Type type, int entryId) throws SQLException {
		String sql = "";
		switch (type) {
		case A_LAST:
		case B_RECENT:
			sql = "delete from playhistory "
					+" where _id = " + entryId;
			sqliteDb.execSQL(sql);
			break;
		default:
			sql = "delete from playlistentry "
					+" where _id = " + entryId;
			sqliteDb.execSQL(sql);
			break;      			
		}
	}


	public void deletePlaylistEntries(int playlistId) throws SQLException {
		// The playlist type is read through this adapter instance.
		Playlist pl = getPlaylist(playlistId);
		String sql = "";
		// For history-backed types the whole playhistory table is cleared, whatever playlistId was
		// given.
		switch (pl.getType()) {
		case A_LAST:
		case B_RECENT:
			sql = "delete from playhistory";
			sqliteDb.execSQL(sql);
			break;
		default:
			sql = "delete from playlistentry  where playlistid = " + playlistId;
			sqliteDb.execSQL(sql);
			break;      			
		}
	}


	/**
	 * liest die Playlist zur angegebenen ID;
	 * bei einer ID <= 0 wird eine leere Playlist geliefert
	 */
	public Playlist getPlaylist(int playlistId) throws SQLException {
		Playlist temp = new Playlist();
		// Ids of 0 or less skip the query and return a new Playlist with nothing set from the
		// database.
		if(playlistId > 0) {
			Cursor cursor =
					sqliteDb.query(true, "playlist", new String[] { "_id", "name", "type"},
							"_id=" + playlistId, null, null, null, null, null);
			if (cursor != null) {
				try {
				cursor.moveToFirst();
				temp.setId(cursor.getInt(0));
				temp.setName(cursor.getString(1));
				temp.setType(Playlist.Type.valueOf(cursor.getString(2)));
				} finally {
				cursor.close();
				}
			}
		}
		return temp;
	}

	/**
	 * sucht nur nach dem ersten, der den Auswahlkriterien genügt
	 */
	public int getPlaylistIdByType(Playlist.Type type) throws SQLException {
		String sql = "select  _id from playlist  where type = '" + type.toString() + "'";
		Cursor cursor = null;
		int id = 0;
		try {
			cursor = sqliteDb.rawQuery(sql, null);
			cursor.moveToFirst();
			// When no playlist has that type, getInt throws on the empty cursor, the catch
			// swallows it and 0 is returned.
			id = cursor.getInt(0); 
		} catch(Exception e) {

		}		
		if(cursor!=null) {
			cursor.close();
		}
		return id;
	}

	public void updatePlaylist(Playlist playlist) {	
		String sql = "";
		// A positive id updates that row; otherwise a new row is inserted, and its generated id is
		// not written back to the object.
		if(playlist.getId() > 0) {
			sql = "update playlist  "
					+"   set name = '" + quoteSql(playlist.getName()) + "',"  
					+"       type = '" + playlist.getType().toString() + "'"  
					+"  where _id = " + playlist.getId() ;					
			sqliteDb.execSQL(sql);
		}
		else {
			sql = "insert into playlist "
					+" (name,type) "
					+"  values "
					+"  ('" + quoteSql(playlist.getName()) + "','" + playlist.getType().toString() + "')";
			sqliteDb.execSQL(sql);
		}		
	}

	/**
	 * Changes the url in every currentplaylist row that matches, whether it is a queue entry or
	 * RADIO.
	 */
	public void renameUrl(String oldUrl, String newUrl) {	
		String sql = "";
		sql = "update currentplaylist  "
				+"   set url = '" + quoteSql(newUrl) + "'"
				+"  where url =  '" + quoteSql(oldUrl) + "' ";					
		sqliteDb.execSQL(sql);
	}


	public void deletePlaylist(Playlist playlist) {
		if(playlist.getId() > 0) {
			String sql = "delete from playlist "
					+"  where _id = " + playlist.getId() ;					
			sqliteDb.execSQL(sql);
		}
	}

	public void insertPlayHistory(String url) {
		try {
			// Null or empty URLs are ignored and nothing is written.
			if(url == null || url.length()<=0 ) {
				return;
			}

			sqliteDb.beginTransaction();
			String sql = "insert into playhistory "
					+"  (createtime,name,url) " 
					+"  values " 
					+"  (DATETIME('NOW'), "				
					+"  '" + quoteSql(url.substring(url.lastIndexOf("/")+1)) + "', "
					+"  '" + quoteSql(url) + "')"; 			
			sqliteDb.execSQL(sql);
			// History older than thirty days is trimmed on every insert, in the same transaction.
			sql = "delete from playhistory where createtime < datetime('now','-30 days')";
			sqliteDb.execSQL(sql);			

			sqliteDb.setTransactionSuccessful();
			sqliteDb.endTransaction();
		} catch(Exception e) {
			Log.e("error", "", e);
		}
	}

	public void reducePlayHistory() throws SQLException {
		String sql = "delete from playhistory where createtime < datetime('now','-30 days')";
		sqliteDb.execSQL(sql);
	}

	public void clearPlayHistory() throws SQLException {
		String sql = "delete from playhistory ";
		sqliteDb.execSQL(sql);
	}

	public List<Media> getLastPlayed() {
		return getLastPlayed(30);
	}

	public List<Media> getLastPlayed(int maxAnz) {
		// Groups by name and url and keeps the latest createtime for each pair; in SQLite the bare
		// _id comes from the row that holds that max. Pairs are then sorted newest first and cut
		// to maxAnz.
		String sql = "select _id, name,url from "
				+ " (select * from "
				+ " (select _id, name,url,max(createtime) as createtime from playhistory group by name,url ) order by createtime desc)"
				+ " limit " + maxAnz;
		ArrayList<Media> list = new ArrayList<Media>();
		Cursor cursor = null;
		try { 
			cursor = sqliteDb.rawQuery(sql, null);
			while(cursor.moveToNext()) {
				Media temp = new Media();
				temp.setId(cursor.getInt(0));
				temp.setName(cursor.getString(1));
				temp.setUrl(cursor.getString(2));
				list.add(temp);
			}
		} catch (Exception e) {
			Log.e("error", "", e);
		} finally {
			try {
				cursor.close();				
			} catch(Exception e) {}  
		}
		return list;

	}


	public List<Media> getRecentPlayed() throws SQLException {
		// Counts plays for each url and name pair, keeps the largest _id of each group and returns
		// the 30 most played first.
		String sql =
				"select  _id, name, url , count " 
						+" from  "
						+" (select max(_id) as _id,  name, url, count(*) as count from playhistory "
						+"   group by url,name) " 
						+" order by count desc limit 30";
		ArrayList<Media> list = new ArrayList<Media>();
		Cursor cursor = null;
		try {
			cursor = sqliteDb.rawQuery(sql, null);
			while(cursor.moveToNext()) {
				Media temp = new Media();
				temp.setId(cursor.getInt(0));
				temp.setName(cursor.getString(1));
				temp.setUrl(cursor.getString(2));
				list.add(temp);
			}

		}  catch(Exception e) {

		} finally {
			try {
				cursor.close();
			} catch (Exception e) { }
		}
		return list;
	}


	/**
	 * Reads the name column (index 1) of the given cursor and passes each name through
	 * Playlist.replacePlaylistName with the i18n texts.
	 */
	public String[] getPlaylistNameArray(Cursor cursor, int indexCounter, Texte i18n)  throws SQLException {
		ArrayList<String> list = new ArrayList<String>();
		String[] temp = cursorToArray(cursor,1);
		for(int i = 0; i < temp.length;i++) {
			list.add(Playlist.replacePlaylistName(temp[i],i18n));
		}
		return list.toArray(new String[list.size()]);
	}

}
