/*
 * Refreshes local FM stations from a server. performDbSync has FmDbAdapter prepare the database
 * and read the last synchronize date, then starts a background task that sends that date with the
 * STATION_SYNC action. The task reads the stationlist array, encrypts each station URL, stores
 * each station through persistStationFromSync and then calls correctPlaylistEntries. The request
 * runs when ignoreLock is true or when neither the sync preference nor the timestamp helper
 * reports a station lock. After it runs, the current time is saved as the last station sync, even
 * if no stations came back.
 */
package com.dorlenex.tracker.fm.db;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.dorlenex.tracker.crypt.Crypt;
import com.dorlenex.tracker.entities.SyncPreference;
import com.dorlenex.tracker.fm.entities.FMStation;
import com.dorlenex.tracker.helper.TimestampHelper;
import com.dorlenex.tracker.json.JSONAction;
import com.dorlenex.tracker.json.JSONBaseAdapter;
import com.dorlenex.tracker.preferences.ObvizoPreferences;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;

public class StationDbSync {
	/**
	 * true lets the sync run even while a station lock is set; the value is passed on to the task.
	 */
	boolean ignoreLock = true;
    private Context context;
    private ObvizoPreferences preferences;

    public StationDbSync(Context context, boolean ignoreLock) {
        this.context = context;
        preferences = ObvizoPreferences.getInstance(context);
        this.ignoreLock =ignoreLock;
    }

   
    public void performDbSync() {

    	FmDbAdapter dbAdapter = FmDbAdapter
				.getInstance(context);
		
		dbAdapter.initObvizoFM("");
		
		long synchronizeDate = dbAdapter.getSynchronizeDate();

        ServerCallTask tracksSyncTask = new ServerCallTask(
                context, JSONAction.STATION_SYNC, preferences,synchronizeDate,this.ignoreLock);

        // execute() returns at once and the work runs in doInBackground on a worker thread, so
        // stations are not yet stored when this method returns.
        tracksSyncTask.execute();
    }
	
	private class ServerCallTask extends AsyncTask {

		private Context context;
		private JSONAction action;
		private ObvizoPreferences preferences;
		private long synchronizeDate;
		private boolean ignoreLock;

		public ServerCallTask(final Context context,
				final JSONAction action, final ObvizoPreferences preferences,final long synchronizeDate,boolean ignoreLock) {
			this.context = context;
			this.action = action;
			this.preferences = preferences;
			this.synchronizeDate = synchronizeDate;
			this.ignoreLock = ignoreLock;

		}

		@Override
		protected Object doInBackground(Object... params) {
			JSONBaseAdapter jsonAdapter = new JSONBaseAdapter(context);
			switch (action) {
			case STATION_SYNC:
	            jsonAdapter.setActionId(action.getAction());
				try {
					// A 30-second timeout with one reconnect bounds how long the worker thread can
					// block on the request.
					jsonAdapter.setTimeout(30 * 1000);
					jsonAdapter.setMaxReconnect(1);
					jsonAdapter.setExpireHours(1);
					jsonAdapter.put("synchronizedate", this.synchronizeDate);
					
					ObvizoPreferences pref = ObvizoPreferences.getInstance(context);
					SyncPreference syncPref = pref.getSyncPreference();
						
		        	if(this.ignoreLock || (!syncPref.isStationLocked() && !TimestampHelper.getTimestamp(context).isStationSyncLock())){

						JSONBaseAdapter returnAdapter = jsonAdapter.getFromUrl(
								pref.getObvizoHome()
										+ pref.getObvizoHomeExt(),
								pref.getConfigPath(), JSONBaseAdapter.ResultType.NO_CACHE);
						if (returnAdapter != null) {
							JSONArray resultArray = returnAdapter
									.optJSONArray("stationlist");
							if (resultArray != null) {
								List<FMStation> resultList = new ArrayList<FMStation>();
								
								
								Crypt crypt = Crypt.getInstance();
								for (int i = 0; i < resultArray.length(); i++) {

									try {
										// crypt is initialised again for every station; a station
										// that fails to parse or encrypt is logged and left out
										// while the others continue.
										crypt.init();
										
										Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").create();
										
										FMStation station = gson.fromJson(resultArray.getJSONObject(i).toString(), FMStation.class);

										String encrypt = crypt.encrypt(station.getUrl());
										station.setUrl(encrypt);

										resultList.add(station);
									} catch (Exception e) {
										Log.e("error","Fehler",e);
									}
								
								}
								FmDbAdapter dbAdapter = FmDbAdapter.getInstance(context);
								
								
								for(FMStation station : resultList){
									dbAdapter.persistStationFromSync(station);
								}
								
								dbAdapter.correctPlaylistEntries();
								
							}
						}
						// Preferences are read again so the sync time is set on the current
						// SyncPreference; an exception earlier in the try jumps to the catch and
						// skips saving it.
						pref = ObvizoPreferences.getInstance(context);
						syncPref = pref.getSyncPreference();
						syncPref.setLastStationSync(Calendar.getInstance().getTime());
						pref.setSyncPreference(syncPref);
		        	}

				} catch (Exception e) {
					Log.e("error","Fehler",e);
				}
				break;
			default:
				break;
			}

			return null;
		}

	}
}
