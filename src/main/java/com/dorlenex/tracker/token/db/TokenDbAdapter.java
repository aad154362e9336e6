/*
 * Keeps access tokens in a local SQLite table named token and maps its rows to Token objects
 * through hand-built SQL and cursors. A caller gets an opened adapter from getInstance. Most
 * public methods begin with checkTables, which rebuilds the table when a column is missing. The
 * list readers select only row ids and then load each token through getToken, deleting expired
 * rows as they go. For synchronisation, getSynchronizeTokenList and getSynchronizeDate supply
 * local changes and a time threshold, and persistToken, persistTokenFromSync and deleteToken write
 * results back. SQL errors are logged rather than thrown, so callers receive empty lists, default
 * objects, false or 0.
 */
package com.dorlenex.tracker.token.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.dorlenex.tracker.entities.SyncDB.SyncState;
import com.dorlenex.tracker.fm.db.TrackerDbAdapter;
import com.dorlenex.tracker.json.JSONAction;
import com.dorlenex.tracker.token.entities.Token;
import com.dorlenex.tracker.token.entities.TokenDB;
import com.dorlenex.tracker.token.entities.TokenDB.TokenType;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Diese Klasse stellt die Schnittstelle zur SQL-Lite dar, um Token-Informationen zu speichern.
 *
 */
public class TokenDbAdapter extends TrackerDbAdapter {


    /**
     * erstellt eine Instanz der Klasse TokenDbAdapter und öffnet die Datenbank.
     *
     * @param context Context, um mit der Datenbank zu arbeiten
     * @return Referenz auf eine Instanz des TokenDbAdapter.
     */
    public static TokenDbAdapter getInstance(Context context) {
        // Each call builds a fresh adapter instead of sharing one; open must run before returning
        // because every query goes through the base class's sqliteDb.
        TokenDbAdapter dbAdapter = new TokenDbAdapter();
        dbAdapter.open(context);
        return dbAdapter;
    }


    /**
     * gibt alle aktiven Token aus der Datenbank zurück, abgelaufene Token werden gelöscht
     *
     * @return Liste der aktiven Token
     */
    public List<Token> getActiveTokenList() {
        // Runs first so that a missing or outdated table is rebuilt before the select; otherwise
        // the query would fail and only be logged.
        checkTables();
        List<Token> tokenList = new ArrayList<Token>();
        SimpleDateFormat sdfServer = new SimpleDateFormat("yyyy-MM-DD hh:mm:ss");
        // Only ACTIVE and DBSYNCHRONIZED rows are candidates; locally created, changed or deleted
        // tokens are excluded here.
        String sqlString = "select _id from token where syncstate in ('" + SyncState.ACTIVE + "','" + SyncState.DBSYNCHRONIZED +
            "') ";
        Cursor cursor = null;
        try {
            cursor = sqliteDb.rawQuery(sqlString, null);

            while (cursor.moveToNext()) {
                long id = cursor.getInt(0);
                // Each id costs a second query through getToken, which fills every column into a
                // Token.
                Token token = getToken(id);
                // A token is returned only if now lies strictly between its start date and max
                // date. Expired tokens are removed from the database, while tokens whose start
                // date is still ahead stay stored but are left out of the result.
                if (token.getMaxDate().after(Calendar.getInstance().getTime())) {
                    if (token.getStartDate().before(Calendar.getInstance().getTime())) {
                        tokenList.add(token);
                    }
                } else {
                    deleteToken(token);
                }
            }
        } catch (Exception e) {
            Log.e("error", "fehler bei sql: " + sqlString, e);
        } finally {
            try {
                // If rawQuery failed, cursor is still null here; the resulting exception is caught
                // and logged instead of escaping.
                cursor.close();
            } catch (Exception e) {
                Log.e("error", "Fehler", e);
            }
        }
        return tokenList;
    }

    /**
     * gibt alle nicht gelöschten Token aus der Datenbank zurück, abgelaufene Token werden gelöscht
     *
     * @return Liste der Token
     */
    public List<Token> getTokenList() {
        checkTables();
        List<Token> tokenList = new ArrayList<Token>();
        SimpleDateFormat sdfServer = new SimpleDateFormat("yyyy-MM-DD hh:mm:ss");
        // Rows marked DELETED or LOCAL_DELETED are skipped, so pending local additions and updates
        // are included. Ordering by maxdate returns tokens that expire soonest first.
        String sqlString = "select _id from token where syncstate not in ('" + SyncState.DELETED + "','" + SyncState
            .LOCAL_DELETED +
            "') order by maxdate  ";
        Cursor cursor = null;
        try {
            cursor = sqliteDb.rawQuery(sqlString, null);

            while (cursor.moveToNext()) {
                long id = cursor.getInt(0);
                Token token = getToken(id);
                // Unlike getActiveTokenList there is no start-date check, so tokens that are not
                // yet valid are listed too; only expired ones are deleted.
                if (token.getMaxDate().after(Calendar.getInstance().getTime())) {
                    tokenList.add(token);
                } else {
                    deleteToken(token);
                }
            }
        } catch (Exception e) {
            Log.e("error", "fehler bei sql: " + sqlString, e);
        } finally {
            try {
                cursor.close();
            } catch (Exception e) {
                Log.e("error", "Fehler", e);
            }
        }
        return tokenList;
    }


    /**
     * returniert die Liste der Token, die synchronisiert werden sollen
     *
     * @param action action für den Server, bei TOKEN_DBSYNC nur Token ohne Key, sonst nur Token mit Key
     * @return Liste der zu synchronsierenden Token Objekte
     */
    public List<Token> getSynchronizeTokenList(JSONAction action) {
        checkTables();

        List<Token> tokenList = new ArrayList<Token>();
        // Selects tokens with unsent local changes: new (LOCAL), deleted locally (LOCAL_DELETED)
        // or modified (LOCAL_UPDATED).
        String sqlString =
            "select _id from token where syncstate  in ('" + SyncState.LOCAL + "','" + SyncState.LOCAL_DELETED + "','" + SyncState
                .LOCAL_UPDATED + "')";
        // TOKEN_DBSYNC sends only tokens without a key, null or empty string alike. Any other
        // action sends only tokens that already have a non-empty key, so the two actions never
        // pick the same row.
        if (action == JSONAction.TOKEN_DBSYNC) {
            sqlString += " and (key is null or key = '') ";
        } else {
            sqlString += " and key is not null and key != '' ";
        }
        Cursor cursor = null;
        try {
            cursor = sqliteDb.rawQuery(sqlString, null);

            while (cursor.moveToNext()) {
                long id = cursor.getLong(0);
                Token token = getToken(id);
                tokenList.add(token);
            }
        } catch (Exception e) {
            Log.e("error", "fehler bei sql: " + sqlString, e);
        } finally {
            try {
                cursor.close();
            } catch (Exception e) {
                Log.e("error", "Fehler", e);
            }
        }
        return tokenList;
    }

    /**
     * erstellt ein Token aus einer Datenbank-Entry und gibt dieses zurück
     *
     * @param syncid sycnid des Objekts
     * @return  Token aus der Datenbank
     */
    public TokenDB getTokenFromSyncid(long syncid) {
        TokenDB token = new TokenDB();
        // The column order here fixes the cursor indexes used below; both getToken and this method
        // must keep it in step with persistToken's column list.
        String sqlString = "select  " +
            " _id, lastupdate,syncid,  syncstate,key,name,maxdate,type,startdate,createdate,cs  "
            + " from token  "
            + " where syncid = " + syncid;
        Cursor cursor = null;
        try {
            cursor = sqliteDb.rawQuery(sqlString, null);

            // If no row has this syncid, moveToFirst is false and the first read throws. The
            // exception is logged and the returned TokenDB keeps whatever its constructor sets.
            cursor.moveToFirst();
            token.setId(cursor.getLong(0));
            // Dates are stored as epoch milliseconds, so each is rebuilt with new Date(long);
            // persistToken writes them with getTime().
            token.setLastupdate(new Date(cursor.getLong(1)));
            token.setSyncid(cursor.getLong(2));
            String syncStateString = cursor.getString(3);
            // A null or empty state leaves the object's state unset. An unknown name makes valueOf
            // throw, which aborts filling the remaining fields, so key, name and later columns
            // stay unset.
            if (syncStateString != null && syncStateString.length() > 0) {
                token.setSyncState(SyncState.valueOf(syncStateString));
            }
            token.setKey(cursor.getString(4));
            token.setName(cursor.getString(5));
            token.setMaxDate(new Date(cursor.getLong(6)));
            String tokenTypeString = cursor.getString(7);
            if (tokenTypeString != null && tokenTypeString.length() > 0) {
                token.setType(TokenType.valueOf(tokenTypeString));
            }
            token.setStartDate(new Date(cursor.getLong(8)));
            token.setCreateDate(new Date(cursor.getLong(9)));
            token.setCs(cursor.getString(10));

        } catch (Exception e) {
            Log.e("error", "fehler bei sql: " + sqlString, e);
        } finally {
            try {
                cursor.close();
            } catch (Exception e) {
                Log.e("error", "Fehler", e);
            }
        }
        return token;
    }

    /**
     * erstellt ein Token aus einer Datenbank-Entry und gibt dieses zurück
     *
     * @param id id des Token
     * @return  Token aus der Datenbank
     */
    public Token getToken(long id) {
        // Same mapping as getTokenFromSyncid but looked up by primary key; on a missing id the
        // returned Token keeps its default values.
        Token token = new Token();
        String sqlString = "select  " +
            " _id, lastupdate,syncid,  syncstate,key,name,maxdate,type,startdate,createdate,cs  "
            + " from token  "
            + " where _id = " + id;
        Cursor cursor = null;
        try {
            cursor = sqliteDb.rawQuery(sqlString, null);

            cursor.moveToFirst();
            token.setId(cursor.getLong(0));
            token.setLastupdate(new Date(cursor.getLong(1)));
            token.setSyncid(cursor.getLong(2));
            String syncStateString = cursor.getString(3);
            if (syncStateString != null && syncStateString.length() > 0) {
                token.setSyncState(SyncState.valueOf(syncStateString));
            }
            token.setKey(cursor.getString(4));
            token.setName(cursor.getString(5));
            token.setMaxDate(new Date(cursor.getLong(6)));
            String tokenTypeString = cursor.getString(7);
            if (tokenTypeString != null && tokenTypeString.length() > 0) {
                token.setType(TokenType.valueOf(tokenTypeString));
            }
            token.setStartDate(new Date(cursor.getLong(8)));
            token.setCreateDate(new Date(cursor.getLong(9)));
            token.setCs(cursor.getString(10));

        } catch (Exception e) {
            Log.e("error", "fehler bei sql: " + sqlString, e);
        } finally {
            try {
                cursor.close();
            } catch (Exception e) {
                Log.e("error", "Fehler", e);
            }
        }
        return token;
    }

    /**
     * untersucht, ob der Key bereits existiert
     *
     * @param token zu untersuchender Token
     * @return true oder false, je nachdem, ob das Token schon existiert
     */
    public boolean existKey(Token token) {
        boolean retValue = false;
        // Only existence matters: a single matching row makes the result true, and duplicates do
        // not change it.
        String sqlString = "select  " +
            " _id  from token  "
            + " where key = ?";
        Cursor cursor = null;
        try {
            // The key is bound as a parameter. Any query error is logged and reported as false.
            cursor = sqliteDb.rawQuery(sqlString, new String[]{token.getKey()});
            if (cursor.moveToFirst()) {
                retValue = true;
            }
        } catch (Exception e) {
            Log.e("error", "fehler bei sql: " + sqlString, e);
        } finally {
            try {
                cursor.close();
            } catch (Exception e) {
                Log.e("error", "Fehler", e);
            }
        }
        return retValue;
    }

    /**
     * ermittelt die ID über die syncid und speichert das Token, wenn es aktiv ist, sonst wird es gelöscht
     *
     * @param token zu speicherndes Token
     */
    public void persistTokenFromSync(Token token) {
        long id = 0;
        // Maps the server's syncid to the local _id. If several rows share the syncid, the loop
        // leaves the last one's id. If none match, id stays 0.
        Cursor cursor = sqliteDb.rawQuery("select _id from token  where syncid = " + token.getSyncid(), null);
        try {
            while (cursor.moveToNext()) {
                id = cursor.getLong(0);
            }
        } catch (Exception e) {
            Log.e("error", "fehler bei sql:", e);
            id = 0;
        } finally {
            try {
                cursor.close();
            } catch (Exception e) {
                Log.e("error", "Fehler", e);
                id = 0;
            }
        }
        // An id of 0 makes persistToken insert a new row. For deleteToken the same 0 means nothing
        // is removed, because it only deletes ids above 0.
        token.setId(id);
        // Only ACTIVE tokens from the server are stored; any other state removes the local row
        // found above.
        if (token.getSyncState() == SyncState.ACTIVE) {
            persistToken(token);
        } else {
            deleteToken(token);
        }
    }

    /**
     * speichert das Token und setzt die ID in das Objekt ein
     *
     * @param token zu speicherndes Token
     */
    public void persistToken(Token token) {
        SQLiteStatement statement = null;
        try {

            checkTables();
            String sql = null;
            // Id 0 marks a token never stored, so it is inserted; any other id updates that row in
            // place.
            if (token.getId() == 0) {
                sql = "insert into token ( "
                    + " lastupdate, syncid,syncstate,key,name,maxdate,type,startdate,createdate,cs "
                    + "  ) values (?,?,?,?,?,?,?,?,?,?)";
            } else {
                sql = "update token   set  "
                    + " lastupdate = ? ,      "
                    + " syncid = ?,       "
                    + " syncstate = ?,       "
                    + " key = ?,       "
                    + " name = ?,       "
                    + " maxdate = ?,       "
                    + " type = ?,       "
                    + " startdate = ?,       "
                    + " createdate = ?,       "
                    + " cs = ?  "
                    + " where _id = " + token.getId() + "";
            }
            statement = sqliteDb.compileStatement(sql);
            // Placeholders are bound in the column order written above. An update with id 5, for
            // example, overwrites all ten fields of row 5, so a field left null on the object is
            // not simply skipped.
            statement.bindLong(1, token.getLastupdate().getTime());
            statement.bindLong(2, token.getSyncid());
            statement.bindString(3, token.getSyncState().name());
            // Android's bindString rejects null with an IllegalArgumentException, so a token
            // without key or name is not saved; the exception is only logged at info level.
            statement.bindString(4, token.getKey());
            statement.bindString(5, token.getName());
            statement.bindLong(6, token.getMaxDate().getTime());
            statement.bindString(7, token.getType().name());
            statement.bindLong(8, token.getStartDate().getTime());
            statement.bindLong(9, token.getCreateDate().getTime());
            // The checksum is computed after all fields are set and just before binding, so the
            // stored cs matches the values written in the same statement.
            token.setCheckSum();
            statement.bindString(10, token.getCs());
            statement.execute();
            if (token.getId() == 0) {
                // The new row's id is written back into the object so that later calls update this
                // row instead of inserting a duplicate.
                token.setId(getLastRowid());
            }
        } catch (Exception e) {
            Log.i("error", "Fehler", e);
        } finally {
            if (statement != null) {
                statement.close();
            }
        }
    }

    /**
     * löscht das Token aus der Datenbank
     *
     * @param token zu löschendes Token
     */
    public void deleteToken(TokenDB token) {
        checkTables();
        // Null tokens and ids of 0 or below are ignored, which covers tokens that were never
        // stored locally.
        if (token != null && token.getId() > 0) {
            try {
                String sql = "delete from token where _id = " + token.getId();
                SQLiteStatement statement = sqliteDb.compileStatement(sql);
                try {
                    statement.execute();
                } finally {
                    statement.close();
                }
            } catch (Exception e) {
                Log.i("error", "Fehler", e);
            }
        }
    }

    /**
     * löscht die gesamte Tabelle
     */
    public void dropTokenTable() {
        try {
            // Any error, such as the table already being absent, is swallowed; the next method
            // that calls checkTables recreates an empty table.
            sqliteDb.execSQL("drop table token");
        } catch (Exception e) {
        }
    }

    /**
     * kontrolliert, ob die Token-Tabelle mit allen Spalten vorhanden ist, und legt sie
     * ansonsten neu an
     */
    @Override
    protected void checkTables() {
        boolean errorExist = false;

        // Naming every expected column makes the probe fail when the table or any single column is
        // missing, not only when the table does not exist.
        String sqlString = " "
            + " Select count(*) from (select _id, lastupdate,syncstate,syncid, key, name,maxdate,type,startdate,createdate,cs  from token) ";

        Cursor cursor = null;
        try {
            cursor = sqliteDb.rawQuery(sqlString, null);
            cursor.moveToFirst();
            cursor.getInt(0);
        } catch (Exception e) {
            // Any failure counts as an outdated schema. Rebuilding drops the old table, so stored
            // tokens are lost whenever a column is missing.
            errorExist = true;
        } finally {
            try {
                cursor.close();
            } catch (Exception e) {
            }
        }
        if (errorExist) {
            createTokenTable();
        }
    }

    /**
     * erstellt die Token-Tabelle neu
     */
    private void createTokenTable() {
        try {
            // Dropping first lets the rebuild replace a table with an old column set; if no table
            // exists, the drop's error is ignored.
            sqliteDb.execSQL("drop table token");
        } catch (Exception e) {
        }
        // Columns declared DATE actually receive epoch milliseconds as integers from persistToken.
        sqliteDb.execSQL("create table token  ("
            + "_id integer primary key autoincrement,  "
            + "  lastupdate DATE, "
            + " syncid integer, "
            + "  syncstate text, "
            + " key text, "
            + "  maxdate Date, "
            + "  name text, "
            + "  type text, "
            + "  startdate Date, "
            + "  createdate Date, "
            + "  cs text "
            + ") ");

        // These indexes back the lookups by syncid, _id and key and the max(lastupdate) query in
        // getSynchronizeDate.
        sqliteDb.execSQL("create index i_token_lastupdate on token (lastupdate) ");
        sqliteDb.execSQL("create index i_token_syncid on token (syncid) ");
        sqliteDb.execSQL("create index i_token_id on token (_id) ");
        sqliteDb.execSQL("create index i_token_key on token (key) ");
    }

    /**
     * gibt das Datum für die Synchronisation zurück UTC-Zeit aus Datenbanksicht und dann
     * noch 2 Sekunden Puffer
     *
     * @return long letzter Synchronisiationszeitpunkt
     */
    public long getSynchronizeDate() {
        checkTables();
        long synchro = 0;
        // Only rows already matched with the server (ACTIVE, DBSYNCHRONIZED, SYNCHRONIZED) count,
        // so pending local changes do not move the threshold.
        String sqlString = " select max(lastupdate)  from token  " +
            " where syncstate in ('" + SyncState.ACTIVE + "','" + SyncState.DBSYNCHRONIZED + "','" + SyncState.SYNCHRONIZED +
            "')  order by lastupdate asc";
        Cursor cursor = null;
        try {
            cursor = sqliteDb.rawQuery(sqlString, null);

            // An aggregate query returns exactly one row, so this branch runs whenever the query
            // succeeds.
            if (cursor.moveToNext()) {
                // Two seconds are added as a buffer: a max lastupdate of 1,700,000,000,000 ms
                // yields 1,700,000,002,000. On a query error the result is 0.
                synchro = cursor.getLong(0) + 2000;
            }
        } catch (Exception e) {
            Log.e("error", "fehler bei sql: " + sqlString, e);
            synchro = 0;
        } finally {
            try {
                cursor.close();
            } catch (Exception e) {
                Log.e("error", "Fehler", e);
            }
        }
        return synchro;
    }
}
