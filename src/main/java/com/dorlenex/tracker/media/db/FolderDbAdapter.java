/*
 * Reads and writes the folder table, and its linked mediafolder rows, through the sqliteDb
 * inherited from TrackerDbAdapter, building SQL strings by concatenation. initRadioRecording makes
 * sure a radio recording folder exists under its database name. It reuses the directory of older
 * rows named with the German or English text, then deletes those rows. getRadioFolderId runs it
 * before looking up the id. initMediaFolder creates a "Media" folder for the SD card media
 * directory when none exists, and updateFolder inserts or updates depending on the folder id.
 */
package com.dorlenex.tracker.media.db;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.util.Log;

import com.obvizo.library.i18n.T;
import com.obvizo.library.i18n.TexteDE;
import com.obvizo.library.i18n.TexteEN;
import com.dorlenex.tracker.fm.db.TrackerDbAdapter;
import com.dorlenex.tracker.helper.Helper;
import com.dorlenex.tracker.media.entities.Folder;
import com.dorlenex.tracker.media.entities.RadioRecordingFolder;
import com.dorlenex.tracker.preferences.ObvizoPreferences;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FolderDbAdapter extends TrackerDbAdapter {
	
	
	/**
	 * Each call creates and opens a new adapter; nothing is cached.
	 */
	public static FolderDbAdapter getInstance(Context context)
	{
		FolderDbAdapter db = new FolderDbAdapter();
		db.open(context);
		return db;
	}
	
	/**
	 * Returns the _id and name columns; the caller must close the cursor.
	 */
	public Cursor getFolders(Folder.Type folderType) throws SQLException {
		String sql = "select _id, name from folder where type = '" + folderType.toString() +"'";
		Cursor cursor = sqliteDb.rawQuery(sql, null);
		return cursor;
	}

	/**
	 * Liefert alle Folder in einer Liste zurück
	 * 
	 * @return List<Folder>
	 * @throws SQLException
	 */
	public List<Folder> getLocalFolders(Folder.Type folderType) throws SQLException {
		// Each matched id costs one more query through getLocalFolder; a failure is logged and the
		// folders collected so far are returned.
		List<Folder> folderList = new ArrayList<Folder>();
		Folder folder;
		Cursor cursor = null;
		String sql = "select _id from folder where type = '" + folderType.toString() +"'";
		
		
		try {
			cursor = sqliteDb.rawQuery(sql, null);

			while (cursor.moveToNext()) { 
				folder = getLocalFolder(cursor.getInt(0));
				folderList.add(folder);
			}
		} catch (Exception e) {
			Log.e("error", "fehler",e);
		}
		finally
		{
			try
			{
				// If rawQuery threw, cursor is null here, and the resulting exception is
				// swallowed.
				cursor.close();
			}
			catch (Exception de)
			{
				
			}
		}
		return folderList;
	}
	
	/**
	 * Liefert den Folder mit der angegebenen Id zurück
	 * 
	 * @return Folder
	 * @throws SQLException
	 */
	public Folder getLocalFolder(int folderId) throws SQLException {
		Folder folder = new Folder();

		// An id of 0 or less returns an empty Folder without querying.
		if (folderId > 0)
		{
			Cursor cursor = null;
			try {
				cursor = sqliteDb.query(true, "folder", new String[] {
						"_id","name", "directory", "providerid", "a_z_navi", "type" }, "_id=" + folderId, null, null,
						null, null, null);
				if (cursor != null)
				{
					// With no matching row, getInt throws and the exception is logged, so a Folder
					// with default values comes back.
					cursor.moveToFirst();
					folder.setId(cursor.getInt(0));
					folder.setName(cursor.getString(1));
					folder.setDirectory(cursor.getString(2));
					folder.setProviderid(cursor.getInt(3));
					folder.setA_z_navi(Helper.toBoolean(cursor.getInt(4)));
					// An unknown type string makes valueOf throw; the fields set before it stay on
					// the returned folder.
					folder.setType(Folder.Type.valueOf(cursor.getString(5)));
				}
			} catch (Exception e) {
				Log.e("error", "Fehler",e);
			}
			finally
			{
				try
				{
					cursor.close();
				}
				catch (Exception de){}
			}
		}
		
		return folder;
	}
	
	public int getRadioFolderId(Context context) throws SQLException
	{
		// Runs first so that the radio folder exists before its id is read.
		this.initRadioRecording(context);
		
		String string;
		string = "select _id from folder where name = '" + RadioRecordingFolder.getNameInDb() +"'";
		Cursor c = sqliteDb.rawQuery(string, null);
		int folderid = 0;
		
		try
		{
			// With no row, getInt throws and folderid stays 0.
			c.moveToFirst();
			folderid = c.getInt(0);
		}
		catch (Exception e)
		{
		}
		finally
		{
			try
			{
				c.close();
			}
			catch (Exception fe)
			{}
		}
		
		return folderid;
	}
	
	
	public void initRadioRecording(Context context)
	{
		// Gibt es noch keinen Radio-Ordner, werden vorhandene Einträge mit sprachabhängigem Namen übernommen
		// und gelöscht, damit ein frischer Eintrag angelegt wird
		int folderid;
		ObvizoPreferences pref = new ObvizoPreferences(context);
		TexteDE tde = new TexteDE();
		TexteEN tEen = new TexteEN();
		// Both localized folder names, quoted, for use in an IN clause.
		String inString = "'" + tde.get(T.RADIOFOLDER) +"','" + tEen.get(T.RADIOFOLDER) +"'";
		String string;
		string = "select _id from folder where name = '" + RadioRecordingFolder.getNameInDb() +"'"
				 + "  and     type = '" + Folder.Type.LOCALDIR.toString() +"'";
		Cursor c = null;
		folderid = 0;
		
		try
		{
			c = sqliteDb.rawQuery(string, null);
			// If several rows match, the id of the last one is kept.
			while (c.moveToNext()) {
				folderid = c.getInt(0);
			}
		}
		catch (Exception e)
		{
			Log.e("error", string, e);
			folderid = 0;
		}
		finally
		{
			try
			{
				c.close();
			}
			catch (Exception e)
			{}
		}
		
		// Migration and creation happen only when no folder carries the database name.
		if (folderid == 0)
		{
			String dir = "";
			
			string = "select directory,_id from folder  where name in ( "+ inString +" ) "
					 + " and     type = '" + Folder.Type.LOCALDIR.toString() +"'";
			c = null;
			try
			{
				c = sqliteDb.rawQuery(string, null);
				// dir ends up as the directory of the last localized row; each of these folders is
				// deleted together with its mediafolder rows.
				while (c.moveToNext()) {
					dir = c.getString(0);
					Folder f = this.getLocalFolder(c.getInt(1));
					this.deleteFolder(f);
				}
			}
			catch (Exception e)
			{
				Log.e("error","",e);
			}
			finally
			{
				try
				{
					c.close();
				}
				catch (Exception e)
				{}
			}
			
			
			// With no old directory, the default is "radiorecordings" under the SD card media
			// directory; mkdir creates only that last level.
			if (dir.equals(""))
			{
				File f = new File(pref.getSdcardMediaDir() + "/radiorecordings");
				if (!f.exists())
				{
					f.mkdir();
				}
				dir = pref.getSdcardMediaDir() + "/radiorecordings";
			}
			
			
			Folder folder = new Folder();
			folder.setName(RadioRecordingFolder.getNameInDb());
			folder.setDirectory(dir);
			// The new folder has id 0, so updateFolder inserts it and stores the new id on it.
			this.updateFolder(folder);
			
			MediaDbAdapter mda = MediaDbAdapter.getInstance(context);
			
			// The new folder is passed to MediaDbAdapter.updateLocalMedia with the texts from the
			// preferences.
			mda.updateLocalMedia(folder, pref.getTexte());
		}
		
		// in jedem Fall die Einträge mit sprachabhängigem Namen löschen
		
		string = "delete from folder  where name in ( "+ inString +" ) "
				 + " and     type = '" + Folder.Type.LOCALDIR.toString() +"'";
		this.sqliteDb.execSQL(string);
		
	}
	
	public void initMediaFolder(Context context)
	{
		// Legt den Ordner "Media" an, falls er noch nicht existiert
		int folderid;
		ObvizoPreferences pref = new ObvizoPreferences(context);
		String string;
		string = "select _id from folder where name = 'Media'  and     type = '" + Folder.Type.LOCALDIR.toString() +"'";
		Cursor c = null;
		folderid = 0;
		
		try
		{
			c = sqliteDb.rawQuery(string, null);
			while (c.moveToNext()) {
				folderid = c.getInt(0);
			}
		}
		catch (Exception e)
		{
			Log.e("error", string, e);
			folderid = 0;
		}
		finally
		{
			try
			{
				c.close();
			}
			catch (Exception e)
			{}
		}
		
		if (folderid == 0)
		{
		Folder folder = new Folder();
		folder.setDirectory(pref.getSdcardMediaDir());
		folder.setName("Media");
		this.updateFolder(folder);
		}

		
	}
	
	public int updateFolder(Folder folder) {
		String sqlString;
		int returnInt = 0;
		// An id above 0 rewrites every column of that row and returns the id; any other id inserts
		// a new row.
		if (folder.getId() > 0) {
			sqlString = "update folder " + "  set name = '"
					+ this.quoteSql(folder.getName()) + "',      directory = '"
					+ this.quoteSql(folder.getDirectory()) + "',      providerid = " + folder.getProviderid() + " ,      a_z_navi = " + Helper.toInt(folder.isA_z_navi()) + ",      type = '" + folder.getType().toString() +"'"
					+ " where _id = " + folder.getId();
			sqliteDb.execSQL(sqlString);
			returnInt = folder.getId();
		} else {
			try {
				sqlString = "insert into folder " + " (name, directory,providerid,a_z_navi, type) values " + " ('"
						+ this.quoteSql(folder.getName()) + "','" + this.quoteSql(folder.getDirectory()) + "', "  + folder.getProviderid() + "," + Helper.toInt(folder.isA_z_navi()) + ",'" + folder.getType().toString() + "')";
				sqliteDb.execSQL(sqlString);
				// The new row's id is read back as the largest _id in the table and stored on the
				// folder.
				sqlString = "select max(_id) from folder ";
				Cursor c = sqliteDb.rawQuery(sqlString, null);
				c.moveToFirst();
				returnInt = c.getInt(0);
				folder.setId(returnInt);
				c.close();
			} catch (Exception e) {
				// A failed insert is logged, and 0 is returned with the folder id unchanged.
				Log.e("error","Fehler",e);
			}
		}
		return returnInt;
	}
	
	public void deleteFolder(Folder folder)
	{
		try
		{
			if (folder.getId() > 0)
			{
				String sqlString = "delete from folder  where _id = " + folder.getId();
				sqliteDb.execSQL(sqlString);
				// Entries linked to the folder are removed as well, so none point to a deleted id.
				sqlString = "delete from mediafolder  where folderid = " + folder.getId();
				sqliteDb.execSQL(sqlString);	
			}
		}
		catch (Exception e)
		{
			Log.e("error","",e);
		}
	}
	
	/**
	 * Prüft, ob dem Ordner nur Einträge mit einem Pfad unter &lt;HOME&gt; zugeordnet sind
	 */
	public boolean isOnlyHomeDir(int folderid)
	{
		// Counts entries whose path lacks "<HOME>"; a folder with no entries also yields true.
		String sqlString = "select count(*) from mediafolder where folderid = " + folderid + " and path not like '%<HOME>%' ";
		Cursor cursor = this.sqliteDb.rawQuery(sqlString, null);
		cursor.moveToFirst();
		int anzCount = cursor.getInt(0);
		cursor.close();
		
		return (anzCount == 0);
	}
}
