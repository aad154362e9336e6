/*
 * Sends locally changed public runs to a server, applies the server's reply to the local store,
 * and then starts the entry sync. performDbSync reads the last synchronize date and the pending
 * runs from PublicRunDbAdapter and hands them to ServerCallTask, which makes the network call and
 * the database writes off the calling thread. The task first applies the server's saved list in
 * one transaction, persisting or deleting each run, and then persists the returned list of runs.
 * When the task ends without an exception it messages mHandler, which starts PublicRunEntryDbSync,
 * so run entries are synced after the runs themselves.
 */
package com.dorlenex.tracker.publicrun.db;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.dorlenex.tracker.entities.SyncDB;
import com.dorlenex.tracker.entities.SyncPreference;
import com.dorlenex.tracker.json.JSONAction;
import com.dorlenex.tracker.json.JSONBaseAdapter;
import com.dorlenex.tracker.preferences.ObvizoPreferences;
import com.dorlenex.tracker.publicrun.entities.PublicRunDb;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PublicRunDbSync {

    private Context context;
    private ObvizoPreferences preferences;
    /**
     * When true, the server call is made even if the sync preference marks public runs as locked.
     * The flag is also passed to the task and to the follow-up entry sync.
     */
    boolean ignoreLock = false;

    /**
     * Must run on a thread that has a Looper, because the mHandler field initializer creates a
     * Handler, and on a thread without one that constructor throws.
     */
    public PublicRunDbSync(Context context, boolean ignoreLock) {
        this.context = context;
        this.preferences = ObvizoPreferences.getInstance(context);
        this.ignoreLock = ignoreLock;
    }

    /**
     * The no-argument Handler binds to the Looper of the thread that constructs this object, so
     * the follow-up entry sync starts there rather than on the background thread. That entry sync
     * takes this sync's ignoreLock.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            PublicRunEntryDbSync runEntryDbSync = new PublicRunEntryDbSync(context, ignoreLock);
            runEntryDbSync.performDbSync();
        }
    };

    /**
     * Reads the date and pending list on the calling thread and returns at once. The database
     * changes happen later inside the task.
     */
    public void performDbSync() {
        PublicRunDbAdapter dbAdapter = PublicRunDbAdapter.getInstance(context);
        long synchronizeDate = dbAdapter.getSynchronizeDate();
        List<PublicRunDb> publicRunDbList = dbAdapter.getSynchronizePublicRunList();

        ServerCallTask task = new ServerCallTask(context, JSONAction.PUBLIC_RUN_DBSYNC, preferences, synchronizeDate, publicRunDbList, ignoreLock, mHandler);
        task.execute();

    }


    /**
     * Keeps its own references to everything it needs, so doInBackground does not read the outer
     * fields. It overrides only doInBackground and always returns null, so the Handler message is
     * the only signal that it has finished.
     */
    private class ServerCallTask extends AsyncTask {

        private Context context;
        private JSONAction action;
        private ObvizoPreferences preferences;
        private long synchronizeDate;
        private List<PublicRunDb> publicRunDbList;
        private boolean ignoreLock;
        private Handler handler;

        public ServerCallTask(Context context, JSONAction action, ObvizoPreferences preferences, long synchronizeDate, List<PublicRunDb> publicRunDbList, boolean ignoreLock, Handler handler) {
            this.context = context;
            this.action = action;
            this.preferences = preferences;
            this.synchronizeDate = synchronizeDate;
            this.ignoreLock = ignoreLock;
            this.publicRunDbList = publicRunDbList;
            this.handler = handler;
        }

        @Override
        protected Object doInBackground(Object... params) {

            JSONBaseAdapter jsonAdapter = new JSONBaseAdapter(context);
            switch (action) {
                case PUBLIC_RUN_DBSYNC:
                    jsonAdapter.setActionId(action.getAction());
                    try {
                        jsonAdapter.setTimeout(30000);
                        jsonAdapter.setMaxReconnect(1);
                        jsonAdapter.setExpireHours(1);
                        jsonAdapter.put("synchronizedate", synchronizeDate);
                        // A null or empty list sends only the date. Otherwise each run's state is
                        // rewritten in place before serialising: LOCAL_DELETED becomes DELETED and
                        // every other state becomes ACTIVE, so the caller's objects change too.
                        if (publicRunDbList != null && publicRunDbList.size() > 0) {
                            JSONArray jsoArray = new JSONArray();
                            for (PublicRunDb publicRunEntryDb : publicRunDbList) {
                                if (publicRunEntryDb.getSyncState() == SyncDB.SyncState.LOCAL_DELETED)
                                    publicRunEntryDb.setSyncState(SyncDB.SyncState.DELETED);
                                else
                                    publicRunEntryDb.setSyncState(SyncDB.SyncState.ACTIVE);
                                jsoArray.put(new JSONObject(publicRunEntryDb.toJson()));
                            }

                            jsonAdapter.put("publicrunlist", jsoArray);
                        }

                        ObvizoPreferences pref = ObvizoPreferences.getInstance(context);
                        SyncPreference syncPref = pref.getSyncPreference();

                        // If the lock is set and ignoreLock is false, no request is sent, but the
                        // entry sync message at the end is still sent.
                        if (ignoreLock || !syncPref.isPublicRunLocked()) {
                            JSONBaseAdapter returnAdapter = jsonAdapter.getFromUrl(pref.getObvizoHome() + pref.getObvizoHomeExt(), pref.getConfigPath(), JSONBaseAdapter.ResultType.NO_CACHE);
                            // A null response leaves both the last sync time and the database
                            // unchanged.
                            if (returnAdapter != null) {

                                pref = ObvizoPreferences.getInstance(context);
                                syncPref = pref.getSyncPreference();
                                // The last sync time is recorded only after a response has
                                // arrived, and before any of its data is written.
                                syncPref.setLastPublicRunSync(Calendar.getInstance().getTime());
                                pref.setSyncPreference(syncPref);

                                JSONArray savedArray = returnAdapter.optJSONArray("savedpublicrunlist");
                                // A parse failure in this loop is not caught per element. It ends
                                // the whole task in the outer catch, so the entry sync is not
                                // started.
                                if (savedArray != null) {
                                    List<PublicRunDb> savedList = new ArrayList<PublicRunDb>();
                                    for (int i = 0; i < savedArray.length(); i++) {
                                        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").create();
                                        PublicRunDb publicRund = gson.fromJson(savedArray.getJSONObject(i).toString(), PublicRunDb.class);
                                        savedList.add(publicRund);
                                    }
                                    PublicRunDbAdapter dbAdapter = PublicRunDbAdapter.getInstance(context);
                                    // All persists and deletes from the saved list run inside one
                                    // transaction. endTransaction sits in finally so the
                                    // transaction is closed even when a write throws.
                                    dbAdapter.beginTransaction();
                                    try {
                                    for (Iterator<PublicRunDb> it = savedList.iterator(); it.hasNext(); ) {
                                        PublicRunDb publicRunDb = it.next();
                                        // Example: a saved run that comes back as ACTIVE is stored
                                        // as DBSYNCHRONIZED, while one that comes back as DELETED
                                        // is removed locally.
                                        if (publicRunDb.getSyncState() != SyncDB.SyncState.DELETED) {
                                            publicRunDb.setSyncState(SyncDB.SyncState.DBSYNCHRONIZED);
                                            dbAdapter.persistPublicRun(publicRunDb);
                                        } else
                                            dbAdapter.deletePublicRun(publicRunDb);

                                    }
                                    } finally {
                                        dbAdapter.endTransaction();
                                    }
                                }

                                JSONArray resultArray = returnAdapter.optJSONArray("publicrunlist");
                                if (resultArray != null) {
                                    List<PublicRunDb> resultList = new ArrayList<PublicRunDb>();
                                    for (int i = 0; i < resultArray.length(); i++) {
                                        // Unlike in the saved list, a bad element here is logged
                                        // and skipped, so the remaining runs are still stored.
                                        try {
                                            Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").create();
                                            PublicRunDb publicRun = gson.fromJson(resultArray.getJSONObject(i).toString(), PublicRunDb.class);
                                            resultList.add(publicRun);
                                        } catch (Exception ex) {
                                            Log.e("error", "Fehler", ex);
                                        }
                                    }

                                    PublicRunDbAdapter dbAdapter = PublicRunDbAdapter.getInstance(context);
                                    // These writes run one by one, outside any transaction,
                                    // through persistPublicRunFromSync rather than
                                    // persistPublicRun.
                                    for (Iterator<PublicRunDb> it2 = resultList.iterator(); it2.hasNext(); ) {
                                        PublicRunDb publicRun = it2.next();
                                        dbAdapter.persistPublicRunFromSync(publicRun);
                                    }
                                }
                            }
                        }
                        // Reached after a lock skip, after a null response, or after a completed
                        // sync. handleMessage ignores the message value 1.
                        handler.sendEmptyMessage(1);
                    } catch (Exception e) {
                        Log.e("error", "Fehler", e);
                    }
                    break;


            }

            return null;
        }
    }
}
