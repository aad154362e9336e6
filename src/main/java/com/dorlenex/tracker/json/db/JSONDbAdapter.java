/*
 * Keeps JSON text in two SQLite tables on the database opened by TrackerDbAdapter. The first
 * table, cache, holds rows stamped with their write time, and reads can ask for rows newer than a
 * cutoff. The second, perma_cache, has no age check and is seeded with default station lists.
 * Every public method first calls initCache, which probes each table and drops and recreates it
 * when the probe query throws. The getCacheJSON overloads all end in the Date version, and
 * updateCacheJSON replaces a key by deleting and then inserting it in two separate transactions.
 */
package com.dorlenex.tracker.json.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.dorlenex.tracker.fm.db.TrackerDbAdapter;
import com.dorlenex.tracker.json.JSONBaseAdapter;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONObject;

public class JSONDbAdapter extends TrackerDbAdapter {

	/**
	 * Each call builds and opens a new adapter rather than sharing one instance.
	 */
	public static JSONDbAdapter getInstance(Context context) {
		JSONDbAdapter db = new JSONDbAdapter();
		db.open(context);
		return db;
	}

	public JSONBaseAdapter getCacheJSON(String cacheKey) {
		Calendar datum = Calendar.getInstance();
		// Calendar months start at 0, so 1 is February and the cutoff is the first of February
		// 1900 at the current time of day, which lets almost any stored row pass the age check.
		datum.set(1900, 1, 1);
		return getCacheJSON(cacheKey, datum.getTime());
	}

	public JSONBaseAdapter getCacheJSON(String cacheKey, int hours) {
		Calendar datum = Calendar.getInstance();
		// For hours = 6 called at 14:30 the cutoff is 08:30 today; a negative value moves the
		// cutoff into the future, so no row qualifies.
		datum.add(Calendar.HOUR, -hours);
		return getCacheJSON(cacheKey, datum.getTime());
	}

	public JSONBaseAdapter getCacheJSON(String cacheKey, Date datum) {
		initCache();
		JSONBaseAdapter jsonObject = null;

		// The cutoff has minute precision while rows are written with seconds, and SQLite compares
		// the two as strings. A row stamped 08:30:00 is longer than the cutoff "…08:30" with the
		// same prefix, so it sorts after it and counts as fresh.
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		String sqlString = "select jsontext from cache where cachekey = ? and  datum >  ?";

		Cursor cursor = sqliteDb.rawQuery(sqlString,
				new String[] { String.valueOf(cacheKey), df.format(datum) });
		try {

			// cachekey is the primary key, so at most one row comes back; with none, or when
			// parsing throws, null is returned.
			while (cursor.moveToNext()) {
				jsonObject = new JSONBaseAdapter(cursor.getString(0));
			}
		} catch (Exception e) {

		} finally {
			cursor.close();
		}
		return jsonObject;

	}

	/**
	 * Reads the seeded or permanent copy for a key with no age filter; it returns null when the
	 * key is absent.
	 */
	public JSONBaseAdapter getPermaCacheJSON(String cacheKey) {
		initCache();
		JSONBaseAdapter jsonObject = null;

		String sqlString = "select jsontext from perma_cache where cachekey = ?";

		initCache();
		Cursor cursor = sqliteDb.rawQuery(sqlString,
				new String[] { String.valueOf(cacheKey) });
		try {

			while (cursor.moveToNext()) {
				jsonObject = new JSONBaseAdapter(cursor.getString(0));
			}
		} catch (Exception e) {
			Log.i("error", "error", e);
		} finally {
			cursor.close();
		}
		return jsonObject;

	}

	/**
	 * The old row is removed first because cachekey is the primary key and a plain insert of an
	 * existing key would fail. The same object passed in is returned.
	 */
	public JSONObject updateCacheJSON(String cacheKey, JSONObject jsonObject) {
		initCache();
		sqliteDb.beginTransaction();
		String sqlString = "delete from cache  where cachekey = ?";
		sqliteDb.execSQL(sqlString, new Object[] { String.valueOf(cacheKey) });

		sqliteDb.setTransactionSuccessful();
		sqliteDb.endTransaction();

		sqliteDb.beginTransaction();
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		// Only the key is bound as a parameter; the JSON text is inlined as a literal after
		// quoteSql, and the timestamp carries seconds.
		sqlString = "insert into cache  "
				+ "(cachekey,jsontext,datum) values  ( ?, '"
				+ quoteSql(jsonObject.toString()) + "','"
				+ df.format(Calendar.getInstance().getTime()) + "')";

		SQLiteStatement stmt = sqliteDb.compileStatement(sqlString);
		stmt.bindString(1, String.valueOf(cacheKey));

		stmt.execute();

		stmt.close();

		sqliteDb.setTransactionSuccessful();
		sqliteDb.endTransaction();

		return jsonObject;
	}

	/**
	 * Recreates the cache tables if they are missing or broken; a newly
	 * created perma_cache is seeded with default station lists.
	 */
	public void initCache() {
		Cursor cursor = null;
		try {
			// The probe names all three columns, so it throws when the table is missing or lacks
			// one of them. Only that throw matters, and the count is discarded; recreating the
			// table loses its rows.
			String sqlString = "select count(*) from  "
					+ " (select cachekey, jsontext, datum from cache) ";
			cursor = sqliteDb.rawQuery(sqlString, null);
			cursor.moveToFirst();
			cursor.getInt(0);
			cursor.close();
		} catch (Exception e) {
			try {

				sqliteDb.execSQL("drop table cache");
			} catch (Exception e1) {

			}

			try {
				sqliteDb.execSQL("create table cache  "
						+ " ( cachekey text primary key , "
						+ "   jsontext text not null,datum date )");

			} catch (Exception e1) {

			}
		} finally {
			try {
				// The cursor is still null when rawQuery itself threw; the resulting exception is
				// swallowed here.
				cursor.close();
			} catch (Exception e2) {

			}
		}

		// Same probe for perma_cache. Seeding only happens on this path, right after a successful
		// create, so an existing table keeps whatever rows it has.
		try {
			String sqlString = "select count(*) from  "
					+ " (select cachekey, jsontext, datum from perma_cache) ";
			cursor = sqliteDb.rawQuery(sqlString, null);
			cursor.moveToFirst();
			cursor.getInt(0);
		} catch (Exception e) {
			try {

				sqliteDb.execSQL("drop table perma_cache");

			} catch (Exception e1) {

			}

			try {

				sqliteDb.execSQL("create table perma_cache  "
						+ " ( cachekey text primary key , "
						+ "   jsontext text not null,datum date )");

				// All six seed rows are written in one transaction. Any exception in the create or
				// the inserts goes to the log below instead of propagating.
				sqliteDb.beginTransaction();
				SimpleDateFormat df = new SimpleDateFormat(
						"yyyy-MM-dd HH:mm:ss");
				// Each insert stores a fixed JSON station list under a fixed key, stamped with the
				// current time.
				String sqlString = "insert into perma_cache  "
						+ "(cachekey,jsontext,datum) values  ( '59_GBR', '{\"stationList\":[{\"id\":141},{\"id\":495},{\"id\":2656},{\"id\":178},{\"id\":216},{\"id\":185},{\"id\":205},{\"id\":1514},{\"id\":2657},{\"id\":215},{\"id\":3142},{\"id\":3051},{\"id\":177},{\"id\":188},{\"id\":213},{\"id\":2810},{\"id\":1516},{\"id\":146},{\"id\":209},{\"id\":2785}]}','"
						+ df.format(Calendar.getInstance().getTime()) + "')";

				SQLiteStatement stmt = sqliteDb.compileStatement(sqlString);
				stmt.execute();
				stmt.close();

				sqlString = "insert into perma_cache  "
						+ "(cachekey,jsontext,datum) values  ( '59_FRA', ' {\"stationList\":[{\"id\":449},{\"id\":3154},{\"id\":2470},{\"id\":2009},{\"id\":386},{\"id\":2471},{\"id\":454},{\"id\":403},{\"id\":431},{\"id\":447},{\"id\":448},{\"id\":409},{\"id\":1280},{\"id\":368},{\"id\":2413},{\"id\":2804},{\"id\":322},{\"id\":329},{\"id\":418},{\"id\":1974}]}','"
						+ df.format(Calendar.getInstance().getTime()) + "')";
				stmt = sqliteDb.compileStatement(sqlString);
				stmt.execute();
				stmt.close();

				sqlString = "insert into perma_cache  "
						+ "(cachekey,jsontext,datum) values  ( '59_ESP', '{\"stationList\":[{\"id\":569},{\"id\":2598},{\"id\":576},{\"id\":556},{\"id\":182},{\"id\":1609},{\"id\":1625},{\"id\":559},{\"id\":3613},{\"id\":543},{\"id\":1626},{\"id\":545},{\"id\":1745},{\"id\":575},{\"id\":1614},{\"id\":567},{\"id\":2008},{\"id\":2587},{\"id\":535},{\"id\":2722}]}','"
						+ df.format(Calendar.getInstance().getTime()) + "')";
				stmt = sqliteDb.compileStatement(sqlString);
				stmt.execute();
				stmt.close();

				sqlString = "insert into perma_cache  "
						+ "(cachekey,jsontext,datum) values  ( '60', '{\"stationList\":[{\"id\":630},{\"id\":506},{\"id\":2004},{\"id\":674},{\"id\":3445},{\"id\":2442},{\"id\":509},{\"id\":645},{\"id\":1020},{\"id\":1740},{\"id\":51},{\"id\":970},{\"id\":2099},{\"id\":782},{\"id\":504},{\"id\":644},{\"id\":640},{\"id\":3609},{\"id\":115},{\"id\":46}]}','"
						+ df.format(Calendar.getInstance().getTime()) + "')";
				stmt = sqliteDb.compileStatement(sqlString);
				stmt.execute();
				stmt.close();

				// This row holds the same station list as the row for key '60'.
				sqlString = "insert into perma_cache  "
						+ "(cachekey,jsontext,datum) values  ( '59_USA', '{\"stationList\":[{\"id\":630},{\"id\":506},{\"id\":2004},{\"id\":674},{\"id\":3445},{\"id\":2442},{\"id\":509},{\"id\":645},{\"id\":1020},{\"id\":1740},{\"id\":51},{\"id\":970},{\"id\":2099},{\"id\":782},{\"id\":504},{\"id\":644},{\"id\":640},{\"id\":3609},{\"id\":115},{\"id\":46}]}','"
						+ df.format(Calendar.getInstance().getTime()) + "')";
				stmt = sqliteDb.compileStatement(sqlString);
				stmt.execute();
				stmt.close();

				sqlString = "insert into perma_cache  "
						+ "(cachekey,jsontext,datum) values  ( '59_DEU', '{\"stationList\":[{\"id\":582},{\"id\":2696},{\"id\":21},{\"id\":20},{\"id\":1648},{\"id\":32},{\"id\":1680},{\"id\":314},{\"id\":2619},{\"id\":2616},{\"id\":23},{\"id\":52},{\"id\":2436},{\"id\":2125},{\"id\":3094},{\"id\":18},{\"id\":16},{\"id\":2517},{\"id\":2313},{\"id\":31}]}','"
						+ df.format(Calendar.getInstance().getTime()) + "')";
				stmt = sqliteDb.compileStatement(sqlString);
				stmt.execute();

				stmt.close();

				sqliteDb.setTransactionSuccessful();
				sqliteDb.endTransaction();

			} catch (Exception e1) {
				try {
					Log.e("error", "Fehler", e1);
				} catch (Exception e2) {
					Log.i("error", "Fehler", e2);
				}

			}

		} finally {
			try {
				cursor.close();
			} catch (Exception e2) {

			}
		}

	}

	/**
	 * Left empty, so table upkeep for this adapter happens only through initCache.
	 */
	@Override
	protected void checkTables() {

	}

}
