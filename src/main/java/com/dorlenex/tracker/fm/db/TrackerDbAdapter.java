/*
 * Base adapter for the TRACKER database that creates its schema on demand. checkTables probes the
 * mediafolder table and, if it cannot be read, initTables creates the media, folder, provider,
 * radio, playlist and history tables with their indexes and adds default playlist rows. Subclasses
 * such as StationTasteDbAdapter override checkTables to probe their own tables instead. Each table
 * group is created in its own try block, so a group that already exists or fails is logged and the
 * remaining groups still run.
 */
package com.dorlenex.tracker.fm.db;

import android.database.Cursor;
import android.util.Log;

import com.dorlenex.tracker.media.entities.Playlist;

public class TrackerDbAdapter
        extends BaseDbAdapter
{
    public TrackerDbAdapter()
    {
        super(BaseDbAdapter.DB.TRACKER);
    }



    /**
     * Any exception from the count query, such as a missing table, means the tables need creating;
     * the count itself is read and discarded.
     */
    protected void checkTables()
    {
        String sqlString = " Select count(*) from mediafolder ";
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
                // localCursor is still null if rawQuery threw; the resulting exception is
                // swallowed here without logging.
                localCursor.close();
            }
            catch (Exception e) {
            }
        }
        if (createDB)
            initTables();
    }

    /**
     * Issues plain create statements without dropping anything first. On a partly built database,
     * groups whose tables already exist fail and are logged, only missing groups are added, and no
     * existing table is altered. Inside one try, a failure skips the rest of that group: an
     * existing mediafolder_import, for example, leaves all six mediafolder indexes uncreated.
     */
    protected void initTables()
    {
        try {
            sqliteDb.execSQL("create table mediafolder "
                            +" (_id integer primary key autoincrement, "
                            +"   folderid integer not null, "
                            +"   url text not null, "
                            +"   path text not null, "
                            +"   name text not null, "
                            +"   keywords text, "
                            +"   searchtext text not null, "
                            +"   searchletter text not null, "
                            +"   type integer not null"
                            +")");
        }
        catch (Exception exception)
        {
            Log.e("error","Fehler",exception);
        }

        try {
            // Has the same columns as mediafolder; each index below is built on both tables for
            // path, url and folderid.
            sqliteDb.execSQL("create table mediafolder_import "
                            +" (_id integer primary key autoincrement, "
                            +"   folderid integer not null, "
                            +"   url text not null, "
                            +"   path text not null, "
                            +"   name text not null, "
                            +"   keywords text, "
                            +"   searchtext text not null, "
                            +"   searchletter text not null, "
                            +"   type integer not null"
                            +")");

            sqliteDb.execSQL("create index i_media_path on mediafolder (path) ");
            sqliteDb.execSQL("create index i_media_import_path on mediafolder_import (path) ");
            sqliteDb.execSQL("create index i_media_url on mediafolder (url) ");
            sqliteDb.execSQL("create index i_media_import_url on mediafolder_import (url) ");

            sqliteDb.execSQL("create index i_media_folderid on mediafolder (folderid) ");
            sqliteDb.execSQL("create index i_media_import_folderid on mediafolder_import (folderid) ");
        }
        catch (Exception exception)
        {
            Log.e("error","Fehler",exception);
        }
        try
        {
            sqliteDb.execSQL("create table folder "
                            +" (_id integer primary key autoincrement, "
                            +"   name text not null, "
                            +"   directory text not null, "
                            +"   providerid integer not null, "
                            +"   a_z_navi integer not null, "
                            +"   type text not null"
                            +")");
        }
        catch (Exception exception)
        {
            Log.e("error","Fehler",exception);
        }
        try
        {
            sqliteDb.execSQL("create table provider "
                            +" ( _id integer primary key autoincrement, "
                            +"   name text not null, "
                            +"   url text not null, "
                            +"   key text "
                            +")");
        }
        catch (Exception exception)
        {
            Log.e("error","Fehler",exception);
        }
        try
        {
            sqliteDb.execSQL("create table internetradio "
                            +" (_id integer primary key autoincrement, "
                            +"   url text not null, "
                            +"   name text not null, "
                            +"sortid integer "
                            +")");
        }
        catch (Exception exception)
        {
            Log.e("error","Fehler",exception);
        }
        try
        {
            // sortid may be null, and the three rows added below leave it empty.
            sqliteDb.execSQL("create table playlist "
                            +" ( _id integer primary key autoincrement, "
                            +"   name text not null, "
                            +"type text not null,"
                            +"sortid integer "
                            +")");
            // Adds the three fixed playlists, storing each Playlist.Type constant's toString as
            // the type. These inserts run only if the create above succeeded, so this method never
            // adds them twice.
            sqliteDb.execSQL("insert into playlist "
                            +" (name, type )"
                            +"   values    ('LAST_PLAYED', '" + Playlist.Type.A_LAST.toString() + "' )");
            sqliteDb.execSQL("insert into playlist "
                            +" (name, type )"
                            +"   values    ('RECENT_PLAYED', '" + Playlist.Type.B_RECENT.toString() + "' )");
            sqliteDb.execSQL("insert into playlist "
                            +" (name, type )"
                            +"   values    ('QUICKLIST', '" + Playlist.Type.C_QUICKLIST.toString() + "' )");

            // playlistentry shares the try with playlist, so if playlist already exists this table
            // is not created here either.
            sqliteDb.execSQL("create table playlistentry "
                            +" ( _id integer primary key autoincrement, "
                            +"   playlistid integer not null, "
                            +"   name text not null, "
                            +"   url text not null"
                            +") ");
        }
        catch (Exception exception)
        {
            Log.e("error","Fehler",exception);
        }
        try
        {
            sqliteDb.execSQL("create table playhistory "
                            +" ( _id integer primary key autoincrement, "
                            +"   createtime DATE, "
                            +"   name text not null, "
                            +"   url text not null"
                            +") ");
            // Shares the try with the playhistory create, so the index is built only when the
            // table was just created.
            sqliteDb.execSQL("create index i_playhistory_createtime on playhistory (createtime) ");
        }
        catch (Exception exception)
        {
            Log.e("error","Fehler",exception);
        }

        try
        {
            // Mirrors playlist, but its single added row gets sortid 1.
            sqliteDb.execSQL("create table radioplaylist "
                            +" ( _id integer primary key autoincrement, "
                            +"   name text not null, "
                            +"type text not null,"
                            +"sortid integer "
                            +")");
            sqliteDb.execSQL("insert into radioplaylist "
                            +" (name, type,sortid )"
                            +"   values    ('LAST_PLAYED', '" + Playlist.Type.A_LAST.toString() + "',1 )");
        }
        catch (Exception exception)
        {
            Log.e("error","Fehler",exception);
        }
        try
        {
            // Unlike playlistentry, radio entries carry a sortid column.
            sqliteDb.execSQL("create table radioplaylistentry "
                            +" ( _id integer primary key autoincrement, "
                            +"   playlistid integer not null, "
                            +"   name text not null, "
                            +"   url text not null,"
                            +"   sortid integer) ");
        }
        catch (Exception exception)
        {
            Log.e("error","Fehler",exception);
        }

        try
        {
            sqliteDb.execSQL("create table radioplayhistory "
                            +" ( _id integer primary key autoincrement, "
                            +"   createtime DATE, "
                            +"   name text not null, "
                            +"   url text not null"
                            +") ");
            sqliteDb.execSQL("create index i_radioplayhistory_createtime on radioplayhistory (createtime) ");
            // radioplayhistory also indexes url, which playhistory does not.
            sqliteDb.execSQL("create index i_radioplayhistory_url on radioplayhistory (url) ");
        }
        catch (Exception exception)
        {
            Log.e("error","Fehler",exception);
        }
    }
}
