package com.dorlenex.tracker.token.db;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.dorlenex.tracker.entities.SyncDB;
import com.dorlenex.tracker.json.JSONAction;
import com.dorlenex.tracker.json.JSONBaseAdapter;
import com.dorlenex.tracker.preferences.ObvizoPreferences;
import com.dorlenex.tracker.token.entities.Token;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Klasse zum Synchronisieren der Zugriffstoken
 *
 */
public class TokenDbSync {
    /**
     * Konstante, um nachher nur das Ergebnis wieder zu erkennen
     */
    public static final int MESSAGE_TOKENSYNC = 1001;


    //der Context, der für alle Aktion wichtig ist.
    private Context context;
    //die Preferences der Anwendung
    private ObvizoPreferences preferences;
    //der Handler, an den das Ergebnis weitergeleitet wird
    private Handler handler;
    //gibt an, ob der Lock ignoriert wird
    boolean ignoreLock = false;

    /**
     * der gesamte Konstruktor
     * @param context der aktuell Context
     * @param ignoreLock gibt an, ob der Lock ignoriert wird
     * @param handler  an den Handler wird das Ergebnis weitergegeben
     */
    public TokenDbSync(Context context, boolean ignoreLock, Handler handler) {
        this.handler = handler;
        this.context = context;
        this.preferences = ObvizoPreferences.getInstance(context);
        this.ignoreLock = ignoreLock;
    }

    /**
     * macht den Abgleich der Token, die syncronisiert werden müssen.
     * @param action bestimmt die Aktion am Server und welche Token synchronisiert werden:
     *      bei TOKEN_DBSYNC die Token ohne Key, sonst die Token mit Key.
     */
    public void performDbSync(JSONAction action) {
        // The token list and the sync date are read on the calling thread before the task starts.
        // Tokens changed after this point are not sent in this run.
        TokenDbAdapter dbAdapter = TokenDbAdapter.getInstance(context);
        List<Token> tokenList = dbAdapter.getSynchronizeTokenList(action);

        long synchronizeDate = dbAdapter.getSynchronizeDate();

        ServerCallTask serverCallTask = new ServerCallTask(context, action, preferences, tokenList, synchronizeDate, ignoreLock,
                handler);
        serverCallTask.execute();
    }

    /**
     * stellt den Hintergrundaufruf für den Server dar
     */
    private class ServerCallTask extends AsyncTask {


        private List<Token> tokenList;
        private Context context;
        private long synchronizeDate;
        private boolean ignoreLock;
        private Handler handler;
        private JSONAction action;

        /**
         * Constructor für die Klasse
         *
         * @param context     Context für die Aktivität
         * @param action jsonaction für den Server
         * @param shoppingPreferences Preferences der Anwendung
         * @param tokenList Liste der Token, die synchronisiert werden sollen
         * @param synchronyizeDate time in millis until last synchronize
         * @param ignoreLock der Lock wird ignoriert in diesem Schritt
         * @param handler Handler, an den das Ergebnis gesendet wird
         *
         */
        public ServerCallTask(Context context, JSONAction action, ObvizoPreferences shoppingPreferences,
                              List<Token> tokenList, long synchronyizeDate, boolean ignoreLock,
                              Handler handler) {
            super();
            this.tokenList = tokenList;
            this.context = context;
            this.action = action;
            this.synchronizeDate = synchronyizeDate;
            this.ignoreLock = ignoreLock;
            this.handler = handler;
        }

        /* (non-Javadoc)
         * @see android.os.AsyncTask#doInBackground(java.lang.Object[])
         */
        @Override
        protected Object doInBackground(Object... params) {
            JSONBaseAdapter jsonAdapter = new JSONBaseAdapter(context);
            boolean validCall = true;
            Bundle bundle = new Bundle();
            Message msg = new Message();
            jsonAdapter.setActionId(action.getAction());
            msg.setData(bundle);
            msg.what = MESSAGE_TOKENSYNC;
            try {
                jsonAdapter.setTimeout(5000);
                jsonAdapter.setMaxReconnect(2);

                jsonAdapter.put("synchronizedate", synchronizeDate);

                // getISO3Country can throw when no three-letter code exists. The outer catch then
                // reports the call as invalid.
                jsonAdapter.put("country", Locale.getDefault().getISO3Country());
                JSONBaseAdapter returnAdapter = null;
                ObvizoPreferences shoppingPref = ObvizoPreferences.getInstance(context);
                // The server is only called when tokens are pending. Otherwise nothing is written,
                // and validcall is still true.
                if (tokenList != null && tokenList.size() > 0) {
                    JSONArray jsoArray = new JSONArray();
                    for (Token token : tokenList) {
                        // Changed only in the objects being sent, not in the table. LOCAL_DELETED
                        // goes out as DELETED, and LOCAL and LOCAL_UPDATED go out as ACTIVE.
                        if (token.getSyncState() == SyncDB.SyncState.LOCAL_DELETED) {
                            token.setSyncState(SyncDB.SyncState.DELETED);
                        } else {
                            token.setSyncState(SyncDB.SyncState.ACTIVE);
                        }
                        jsoArray.put(new JSONObject(token.toJson()));
                    }
                    jsonAdapter.put("tokenlist", jsoArray);
                    String savedTokenUrl = shoppingPref.getObvizoHome() + "/apps/controller/token.jsp";
                    returnAdapter = jsonAdapter
                            .getFromUrl(savedTokenUrl, shoppingPref.getConfigPath(), JSONBaseAdapter.ResultType.NO_CACHE);
                }
                //wenn ein Return kommt, werden die gespeicherten Token übernommen.
                if (returnAdapter != null) {
                    ObvizoPreferences pref = ObvizoPreferences.getInstance(context);
                    JSONArray jsoArray = returnAdapter.optJSONArray("savedtokenlist");
                    if (jsoArray != null) {
                        List<Token> tokenList = new ArrayList<Token>();
                        for (int i = 0; i < jsoArray.length(); i++) {
                            // Server dates must follow this pattern with a numeric offset, e.g.
                            // 2000-01-01T12:00:00+0100.
                            Gson gson = new GsonBuilder()
                                    .setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ")
                                    .create();
                            Token token = gson.fromJson(jsoArray.getJSONObject(i).toString(), Token.class);
                            // Tokens failing isValidToken are dropped without notice.
                            if (token.isValidToken()) {
                                tokenList.add(token);
                            }
                        }
                        //Übernahme der geladenen Token in die Datenbank
                        TokenDbAdapter bookDbAdapter = TokenDbAdapter.getInstance(context);
                        // All writes for this response are enclosed in one transaction.
                        bookDbAdapter.beginTransaction();
                        try {
                        for (Token token : tokenList) {
                            //die gelöschten Token sollen auch gelöscht werden
                            if (token.getSyncState() == SyncDB.SyncState.DELETED) {
                                bookDbAdapter.deleteToken(token);
                            } else {
                                // Stored as DBSYNCHRONIZED, so getSynchronizeTokenList no longer
                                // selects it, while getActiveTokenList and getSynchronizeDate
                                // include it. persistToken inserts when the parsed id is 0 and
                                // otherwise updates the row with that _id.
                                token.setSyncState(SyncDB.SyncState.DBSYNCHRONIZED);
                                bookDbAdapter.persistToken(token);
                            }
                        }
                        } finally {
                            bookDbAdapter.endTransaction();
                        }
                    }

                }

            } catch (Exception e) {
                // Any failure, including JSON parsing, only sets validcall to false. The handler
                // receives a message with what MESSAGE_TOKENSYNC in every case.
                validCall = false;
                Log.e("error", "Fehler", e);
            }

            bundle.putBoolean("validcall", validCall);
            msg.setData(bundle);
            handler.sendMessage(msg);
            return null;
        }

    }
}
