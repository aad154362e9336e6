/*
 * Stores, reads and deletes internet radio stations in the internetradio table.
 * getInternetRadiosWithFM places a fixed FM row with _id 0 and an empty url ahead of the stored
 * stations. getInternetRadioName resolves a station name by url in two steps. It looks in the own
 * table first; otherwise it looks in stationlist, where the url is matched in its Crypt-encrypted
 * form.
 */
package com.dorlenex.tracker.media.db;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;

import com.dorlenex.tracker.crypt.Crypt;
import com.dorlenex.tracker.fm.db.TrackerDbAdapter;
import com.dorlenex.tracker.media.entities.InternetRadio;

public class InternetRadioDbAdapter extends TrackerDbAdapter {

	public static InternetRadioDbAdapter getInstance(Context context)
	{
		InternetRadioDbAdapter db = new InternetRadioDbAdapter();
		db.open(context);
		return db;
	}
	
	public Cursor getInternetRadios() throws SQLException {
		
		Cursor cursor = sqliteDb.query(true, "internetradio",
				new String[] { "_id", "name", "url" }, null, null, null,
				null, null,null);
		return cursor;
	}
	
	public Cursor getInternetRadiosWithFM() throws SQLException {
		
		String string;
		// The fixed row is written first in the UNION ALL and carries _id 0, which
		// getInternetRadio treats as no station.
		string = "Select 0 as _id, 'Obvizo FM' as name, '' as url union all Select _id, name,url from  internetradio ";
		Cursor cursor = sqliteDb.rawQuery(string, null);
		return cursor;
	}

	public InternetRadio getInternetRadio(int internetRadioId) throws SQLException {
		InternetRadio internetRadio = new InternetRadio();

		// Ids of 0 or less, including the FM row's 0, return an empty InternetRadio.
		if (internetRadioId > 0) {
			Cursor cursor = sqliteDb.query(true, "internetradio",
					new String[] { "_id", "name", "url" }, "_id=" + internetRadioId, null, null, null,
					null, null);
			if (cursor != null) {
				// With no matching row, an empty InternetRadio is returned.
				if (cursor.moveToFirst()) {
					internetRadio.setId(cursor.getInt(0));
					internetRadio.setName(cursor.getString(1));
					internetRadio.setUrl(cursor.getString(2));
				}
				cursor.close();
			}
		}

		return internetRadio;
	}
	
	public String getInternetRadioName(String url)
	{
		String inhalt = "";
		Crypt crypt = Crypt.getInstance();
		// Crypt is initialised before encrypt is used for the stationlist lookup.
		crypt.init();
		String sqlString = "select count(*) from  internetradio  where url = '" + this.quoteSql(url) + "'";
		Cursor c = null;
		
		try
		{
			c = this.sqliteDb.rawQuery(sqlString,null);
			c.moveToFirst();
			int anzCount = c.getInt(0);
			c.close();
			
			if (anzCount == 0)
			{
				// noch nicht in meiner eigenen Liste -> aus stationslist temp. holen
				sqlString = "select name from stationlist  where url = '" + this.quoteSql(crypt.encrypt(url)) + "'";
			}
			else
			{
				sqlString = "select name from  internetradio  where url = '" + this.quoteSql(url) + "'";
			}
			// If the url matches no row, getString throws and the method returns an empty string.
			c = this.sqliteDb.rawQuery(sqlString,null);
			c.moveToFirst();
			inhalt = c.getString(0);
		}
		catch (Exception de)
		{
			
		}
		finally
		{
			try
			{
				c.close();
			}
			catch (Exception e)
			{
				
			}
		}
		
		return inhalt;
	}

	public void updateInternetRadio(InternetRadio internetRadio) {
		String sqlString;
		// An id above 0 updates that row; otherwise a new row is inserted, and its id is not
		// written back to the object.
		if (internetRadio.getId() > 0) {
			sqlString = "update internetradio " + "  set name = '"
					+ this.quoteSql(internetRadio.getName()) + "',      url = '"
					+ this.quoteSql(internetRadio.getUrl()) + "'" + " where _id = " + internetRadio.getId();
			sqliteDb.execSQL(sqlString);
		} else {
			sqlString = "insert into internetradio " + " (name, url) values " + " ('"
					+ this.quoteSql(internetRadio.getName()) + "','" + this.quoteSql(internetRadio.getUrl()) + "')";
			sqliteDb.execSQL(sqlString);
		}
	}

	
	public void deleteInternetRadio(InternetRadio internetRadio)
	{
		// Ids of 0 or less are ignored, so unsaved stations and the FM row are never deleted.
		if (internetRadio.getId() > 0)
		{
			String sqlString = "delete from internetradio  where _id = " + internetRadio.getId();
			sqliteDb.execSQL(sqlString);
		}
	}
}
