/*
 * Sends locally held tracking tokens and run entries to the server and merges the server's reply
 * back into the local run-entry database. A caller builds the object with a context, a lock-bypass
 * flag, an optional Handler and a new-token flag, then calls performDbSync. performDbSync gathers
 * tokens and entries on the calling thread and hands them to a ServerCallTask. The task builds and
 * posts the request, records the sync time, and applies the returned entries through
 * RunEntryDbAdapter. It posts NEW_ENTRIES to the Handler when live entries arrived.
 */
package com.dorlenex.tracker.run.db;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.dorlenex.tracker.entities.SyncDB;
import com.dorlenex.tracker.entities.SyncPreference;
import com.dorlenex.tracker.json.JSONAction;
import com.dorlenex.tracker.json.JSONBaseAdapter;
import com.dorlenex.tracker.preferences.ObvizoPreferences;
import com.dorlenex.tracker.run.entities.RunEntryDb;
import com.dorlenex.tracker.token.db.TokenDbAdapter;
import com.dorlenex.tracker.token.entities.Token;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class RunEntryDbSync
{
    /**
     * Handler message code, posted after a sync stored at least one server entry that is not
     * marked DELETED.
     */
    public static final int NEW_ENTRIES = 1010;
    
    private Context context;
    private ObvizoPreferences preferences;
    
    private Handler mHandler;
    /**
     * When true, performDbSync sends every active run entry instead of the startDate selection,
     * and the flag also goes to the server as "newtoken".
     */
    private boolean newToken;

    /**
     * When true, the request is sent even if the sync preference reports the run-entry sync as
     * locked.
     */
    boolean ignoreLock = false;
    
    public RunEntryDbSync(Context context, boolean ignoreLock, Handler handler, boolean newToken)
    {
        this.context = context;
        
        preferences = ObvizoPreferences.getInstance(context);
        this.ignoreLock = ignoreLock;
        
        mHandler = handler;
        this.newToken = newToken;
    }
    
    /**
     * Background task that keeps its own reference to every input, so the network call and
     * database writes run off the calling thread; only RUN_ENTRY_DBSYNC does any work, any other
     * action returns null at once.
     */
    private class ServerCallTask extends AsyncTask{

        private Context context;
        private JSONAction action;
        private ObvizoPreferences preferences;
        private long synchronizeDate;
        private boolean ignoreLock;
        private List<Token> tokenList;
        private List<RunEntryDb> runEntryDbList;        
        private Handler handler;
        private boolean newToken;
        
        
        public ServerCallTask(Context context, JSONAction action, ObvizoPreferences preferences, long synchronyizeDate,
                List<RunEntryDb> runDbList, List<Token> tokenList, boolean ignoreLock, Handler handler, boolean newToken){
            super();
            this.context = context;
            this.action = action;
            this.preferences = preferences;
            this.synchronizeDate = synchronyizeDate;
            this.ignoreLock = ignoreLock;
            this.tokenList = tokenList;
            this.runEntryDbList = runDbList;
            this.handler = handler;            
            this.newToken = newToken;            
        }
        
        @Override
        protected Object doInBackground(Object... params)
        {
            JSONBaseAdapter jsonAdapter = new JSONBaseAdapter(context);
            switch(action){
            case RUN_ENTRY_DBSYNC:
                jsonAdapter.setActionId(action.getAction());
                try
                { 
                    // Request limits: a 30 s timeout, one reconnect and a one-hour expiry.
                    jsonAdapter.setTimeout(30 * 1000);
                    jsonAdapter.setMaxReconnect(1);
                    jsonAdapter.setExpireHours(1);
                    
                    jsonAdapter.put("synchronizedate", synchronizeDate);
                    jsonAdapter.put("newtoken", newToken);
                    
                    JSONArray jsoArray = new JSONArray();
                    if(tokenList != null && tokenList.size() > 0){
                        for(Token token:tokenList){
                            // Tokens are marked ACTIVE only on the in-memory objects being
                            // serialized; nothing here writes that state back to the token
                            // database.
                            token.setSyncState(SyncDB.SyncState.ACTIVE);
                            jsoArray.put (new JSONObject(token.toJson()));
                        }
                        jsonAdapter.put("tokenlist", jsoArray);
                    }
                    
                    if(runEntryDbList != null && runEntryDbList.size() > 0){
                        jsoArray = new JSONArray();

                        for(RunEntryDb rundEntryEntryDb:runEntryDbList){
                            // Locally deleted entries are sent as DELETED and all others as
                            // ACTIVE; only the request objects change, so local rows keep their
                            // state until the reply is applied.
                            if(rundEntryEntryDb.getSyncState() == SyncDB.SyncState.LOCAL_DELETED){
                                rundEntryEntryDb.setSyncState(SyncDB.SyncState.DELETED);
                            }
                            else{
                                rundEntryEntryDb.setSyncState(SyncDB.SyncState.ACTIVE);
                            }
                            jsoArray.put (new JSONObject(rundEntryEntryDb.toJson()));
                        }

                        jsonAdapter.put("runentrylist", jsoArray);
                    }
                    
                    ObvizoPreferences pref = ObvizoPreferences.getInstance(context);
                    SyncPreference syncPref = pref.getSyncPreference();
                    
                    // If the lock is set and not bypassed, nothing is sent and the task ends
                    // without touching the database.
                    if(ignoreLock || !syncPref.isRunEntryLocked()){
                        JSONBaseAdapter returnAdapter = jsonAdapter.getFromUrl(pref.getObvizoHome() + pref.getObvizoHomeExt(), pref.getConfigPath(), JSONBaseAdapter.ResultType.NO_CACHE);

                        // A null reply skips all processing, so the last-sync time only advances
                        // once a reply arrived.
                        if(returnAdapter != null){
                            // The preference is fetched again after the blocking call, and the new
                            // sync time is written onto that copy.
                            pref = ObvizoPreferences.getInstance(context);
                            syncPref = pref.getSyncPreference();

                            syncPref.setLastRunEntrySync(Calendar.getInstance().getTime());
                            pref.setSyncPreference(syncPref);

                            // Entries the server confirms as saved; a malformed element here
                            // throws to the outer catch and abandons the rest of the reply, unlike
                            // the per-element catch used for runentrylist.
                            JSONArray savedArray = returnAdapter.optJSONArray("savedrunentrylist");                        
                            if(savedArray != null){

                                List<RunEntryDb> savedList = new ArrayList<RunEntryDb>();

                                for(int i = 0; i < savedArray.length(); i++){
                                    JSONObject jso = savedArray.getJSONObject(i);

                                    Gson gson = new GsonBuilder()
                                    .setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ")
                                    .create();
                                    RunEntryDb runEntryDb = gson.fromJson(jso.toString(), RunEntryDb.class);

                                    savedList.add(runEntryDb);
                                }

                                RunEntryDbAdapter dbAdapter = RunEntryDbAdapter.getInstance(context);

                                // All confirmed entries are applied in one transaction that
                                // finally always closes; non-deleted entries are stored as
                                // DBSYNCHRONIZED, and deleted ones are removed locally.
                                dbAdapter.beginTransaction();
                                try{
                                for(RunEntryDb tokenDb:savedList){
                                    if(tokenDb.getSyncState() != SyncDB.SyncState.DELETED){
                                        tokenDb.setSyncState(SyncDB.SyncState.DBSYNCHRONIZED);
                                        dbAdapter.persistRunEntry(tokenDb);
                                    }
                                    else{
                                        dbAdapter.deleteRunEntry(tokenDb);
                                    }
                                }
                                }
                                finally{
                                    dbAdapter.endTransaction();
                                }

                            }


                            // New or changed entries from the server; each element is parsed on
                            // its own, so one bad element is logged and skipped.
                            JSONArray resultArray = returnAdapter.optJSONArray("runentrylist");                        
                            if(resultArray != null){                                
                                List<RunEntryDb> resultList = new ArrayList<RunEntryDb>();

                                for(int i = 0; i < resultArray.length(); i++){
                                    try{
                                        JSONObject jso = resultArray.getJSONObject(i);
    
                                        Gson gson = new GsonBuilder()
                                        .setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ")
                                        .create();
                                        RunEntryDb runEntry = gson.fromJson(jso.toString(), RunEntryDb.class);
                                        resultList.add(runEntry);
                                    }
                                    catch(Exception e){
                                        Log.e("error", "Fehler", e);
                                    }
                                }

                                if(resultList != null && resultList.size() > 0){
                                    RunEntryDbAdapter dbAdapter = RunEntryDbAdapter.getInstance(context);
                                    // Every entry, deleted ones included, goes to
                                    // persistRunEntryFromSync, but the Handler is only told when a
                                    // live entry came in. Example: three entries all DELETED leave
                                    // onlyDeleted true, and no message is sent.
                                    boolean onlyDeleted = true;
                                    for(RunEntryDb runEntry:resultList){
                                        if(runEntry.getSyncState() != SyncDB.SyncState.DELETED){
                                            onlyDeleted = false;
                                        }
                                        dbAdapter.persistRunEntryFromSync(runEntry);
                                    }

                                    if(handler != null && !onlyDeleted){
                                        handler.sendEmptyMessage(NEW_ENTRIES);
                                    }
                                }
                            }                                                
                        }
                    }
                }
                catch(Exception e){
                    // Any exception while building, sending or applying the reply is only logged;
                    // the task then returns null.
                    Log.e("error", "Fehler", e);
                }
                break;
            }
                
            return null;
        }
        
    }    
    
    /**
     * Does nothing when there is no active token; otherwise it picks the entries, reads the stored
     * synchronize date and starts the task, returning before the server answers.
     */
    public void performDbSync(){
        TokenDbAdapter tokenDb = TokenDbAdapter.getInstance(context);
        List<Token> tokenList = tokenDb.getActiveTokenList();
        
        if(tokenList != null && tokenList.size() > 0){
            
            // startDate becomes the earliest start among tokens valid now, meaning started before
            // now and ending after it. Example: valid tokens started 3 and 10 days ago give the
            // 10-day-old start, and expired tokens are ignored. With no valid token, the initial
            // bound stays.
            Date now = Calendar.getInstance().getTime();
            Date startDate = new Date(2060, 1, 1);
            for(Token token:tokenList){
                if(token.getMaxDate().after(now) && token.getStartDate().before(now)){
                    if(token.getStartDate().before(startDate)){
                        startDate = token.getStartDate();
                    }
                }
            }
            
            RunEntryDbAdapter dbAdapter = RunEntryDbAdapter.getInstance(context);
            
            long synchronizeDate = dbAdapter.getSynchronizeDate();            
            List<RunEntryDb> runEntryDbList;
            if(newToken){
                runEntryDbList = dbAdapter.getActiveRunEntryList();
            }
            else{
                runEntryDbList = dbAdapter.getSynchronizeRunEntryList(startDate);
            }

            // Every active token is sent, including tokens not valid right now.
            ServerCallTask task = new ServerCallTask(context, JSONAction.RUN_ENTRY_DBSYNC, preferences, synchronizeDate, runEntryDbList, tokenList, ignoreLock, mHandler, newToken);
            task.execute();
        }
    }
}
