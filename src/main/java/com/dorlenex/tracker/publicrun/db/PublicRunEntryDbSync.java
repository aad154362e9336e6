/*
 * Sends locally pending public run entries to the server and applies its reply to the local
 * database, off the UI thread. performDbSync reads the last synchronize date and the pending
 * entries from PublicRunEntryDbAdapter and hands them to a new ServerCallTask. The task maps each
 * entry's sync state, posts the request, and stores the returned entries. This only happens when
 * the public-run-entry lock in SyncPreference is clear or ignoreLock is set. When it finishes
 * without an exception, it sends SYNC_COMPLETE to mHandler.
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
import com.dorlenex.tracker.publicrun.entities.PublicRunEntry;
import com.dorlenex.tracker.publicrun.entities.PublicRunEntryDb;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PublicRunEntryDbSync {
	
	private Context context;
	private ObvizoPreferences preferences;
	/**
	 * When true, the request is sent even if SyncPreference reports public run entries as locked.
	 */
	boolean ignoreLock = false;
	
	public static final int SYNC_COMPLETE = 1;
	/**
	 * The no-argument Handler binds to the Looper of the thread that builds this object, so that
	 * thread must have one; SYNC_COMPLETE messages arrive here and are not acted on.
	 */
	private Handler mHandler = new Handler() {
	    @Override
	    public void handleMessage(Message msg) {

	    }
	};		
	
	
	public PublicRunEntryDbSync(Context context,boolean ignoreLock)
	{
		this.context = context;
		preferences = ObvizoPreferences.getInstance(context);
		this.ignoreLock = ignoreLock;
	}
	
	/**
	 * Builds a new task on every call, because an AsyncTask instance can be executed only once;
	 * the adapter's date and list are read on the calling thread before the background work
	 * starts.
	 */
	public void performDbSync()
	{
		PublicRunEntryDbAdapter dbAdapter = PublicRunEntryDbAdapter.getInstance(context);
		long synchronizeDate = dbAdapter.getSynchronizeDate();
		List<PublicRunEntryDb> publicRunEntryDbList = dbAdapter.getSynchronizePublicRunEntryList();
		ServerCallTask serverCallTask = new ServerCallTask(context,JSONAction.PUBLIC_RUN_ENTRY_DBSYNC,preferences,synchronizeDate,publicRunEntryDbList,ignoreLock,mHandler);
		serverCallTask.execute();
	}
	/**
	 * Holds its own copies of everything it needs, so doInBackground reads no state from the outer
	 * instance except what was passed in.
	 */
	private class ServerCallTask extends AsyncTask
	{
		private Context context;
		private ObvizoPreferences preferences;
		private JSONAction action;
		private long synchronizeDate;
		private List<PublicRunEntryDb> publicRunEntryDbList;
		private boolean ignoreLock;
		private Handler handler;
		public ServerCallTask(Context context,JSONAction action,ObvizoPreferences preferences,long synchronyizeDate,List<PublicRunEntryDb> runDbList,boolean ignoreLock,Handler handler)
		{
			this.context = context;
			this.action  = action;
			this.preferences = preferences;
			this.synchronizeDate = synchronyizeDate;
			this.ignoreLock = ignoreLock;
			this.publicRunEntryDbList = runDbList;
			this.handler = handler;
		}
		@Override
		protected Object doInBackground(Object... params) {
			JSONBaseAdapter jsonAdapter = new JSONBaseAdapter(context);
			switch(action)
			{
				case PUBLIC_RUN_ENTRY_DBSYNC:
				{
					jsonAdapter.setActionId(action.getAction());
					try
					{
						jsonAdapter.setTimeout(30000);
						jsonAdapter.setMaxReconnect(1);
						jsonAdapter.setExpireHours(1);
						// The synchronize date is always sent, even when there are no pending
						// entries to upload.
						jsonAdapter.put("synchronizedate", synchronizeDate);
						// A null or empty list leaves the "publicrunentrylist" key out of the
						// request entirely.
						if (publicRunEntryDbList != null && publicRunEntryDbList.size() > 0)
						{
							JSONArray jsoArray = new JSONArray();
							for (PublicRunEntryDb publicRunEntryEntryDb : publicRunEntryDbList)
							{
								// The entries from the adapter are changed in place: LOCAL_DELETED
								// becomes DELETED and every other state becomes ACTIVE before
								// serialization.
								if (publicRunEntryEntryDb.getSyncState() == SyncDB.SyncState.LOCAL_DELETED)
								{
									publicRunEntryEntryDb.setSyncState(SyncDB.SyncState.DELETED);
								}
								else
								{
									publicRunEntryEntryDb.setSyncState(SyncDB.SyncState.ACTIVE);
								}
								jsoArray.put(new JSONObject(publicRunEntryEntryDb.toJson()));
							}
							jsonAdapter.put("publicrunentrylist", jsoArray);
						}
						
				        ObvizoPreferences pref = ObvizoPreferences.getInstance(context);
					    SyncPreference syncPref = pref.getSyncPreference();
				        // If the lock is held and ignoreLock is false, the server is not called
				        // and no local data changes.
				        if (ignoreLock == true || syncPref.isPublicRunEntryLocked() == false)
				        {
							JSONBaseAdapter returnAdapter = jsonAdapter.getFromUrl(pref.getObvizoHome()+pref.getObvizoHomeExt(),pref.getConfigPath(),JSONBaseAdapter.ResultType.NO_CACHE);
			                // A null reply skips all local updates, including the last-sync
			                // timestamp.
			                if (returnAdapter != null)
			                {
			        			pref = ObvizoPreferences.getInstance(context);
			        			syncPref = pref.getSyncPreference();
			        			// The last-sync time is saved before either reply list is
			        			// processed, so it is kept even if a later step throws.
			        			syncPref.setLastPublicRunEntrySync(Calendar.getInstance().getTime());
			            		
			        			pref.setSyncPreference(syncPref);
			                	
			                	JSONArray jsoArray = returnAdapter.optJSONArray("savedpublicrunentrylist");
			                	if (jsoArray != null)
			                	{
			                	     // Every element is parsed before the transaction opens; one
			                	     // bad element throws to the outer catch, so none of this list
			                	     // is written.
			                	     List<PublicRunEntryDb> savedPublicRunList = new ArrayList<PublicRunEntryDb>();
			                		 for (int i = 0;i<jsoArray.length();i++)
			                		 {
			                			 // Dates in the reply must match this ISO-style pattern
			                			 // with a numeric zone offset, for example
			                			 // "2020-01-31T14:05:00+0100".
			                			 Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").create();
			                			 PublicRunEntryDb publicRunEntry = gson.fromJson(jsoArray.getJSONObject(i).toString(), PublicRunEntryDb.class);
			                			 savedPublicRunList.add(publicRunEntry);
			                		 }
			                		 PublicRunEntryDbAdapter dbAdapter = PublicRunEntryDbAdapter.getInstance(context);
			                		 // endTransaction in the finally block closes the transaction
			                		 // even when a persist or delete throws.
			                		 dbAdapter.beginTransaction();
			                		 try
			                		 {
			                	     for (PublicRunEntryDb publicRunEntryDb : savedPublicRunList)
			                	     {
			                	    	 // Entries the server marks DELETED are removed locally;
			                	    	 // all others are stored as DBSYNCHRONIZED.
			                	    	 if (publicRunEntryDb.getSyncState() != SyncDB.SyncState.DELETED)
			                	    	 {
			                	    		 publicRunEntryDb.setSyncState(SyncDB.SyncState.DBSYNCHRONIZED);
			                	    		 dbAdapter.persistPublicRunEntry(publicRunEntryDb);
			                	    	 }
			                	    	 else
			                	    	 {
			                	    		 dbAdapter.deletePublicRunEntry(publicRunEntryDb);
			                	    	 }
			                	     }
			                		 }
			                		 finally
			                		 {
			                	     dbAdapter.endTransaction();
			                		 }
			                	}
			                	// The reply's second list is handled independently of the saved
			                	// list and is stored through persistPublicRunEntryFromSync.
			                	jsoArray = returnAdapter.optJSONArray("publicrunentrylist");
			                	if (jsoArray != null)
			                	{
			                	     List<PublicRunEntryDb> publicRunList = new ArrayList<PublicRunEntryDb>();
			                		 for (int i = 0;i<jsoArray.length();i++)
			                		 {
			                	         // Unlike the saved list, a malformed element here is
			                	         // logged and skipped, and the remaining elements are
			                	         // still stored.
			                	         try
			                	         {
			                	        	 Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").create();
				                			 PublicRunEntryDb publicRunEntry = gson.fromJson(jsoArray.getJSONObject(i).toString(), PublicRunEntryDb.class);
				                		     publicRunList.add(publicRunEntry);
			                	         }
			                	         catch (Exception ex)
			                	         {
			                	        	 Log.e("error", "Fehler", ex);
			                	         }
			                		 }
			                		 PublicRunEntryDbAdapter dbAdapter = PublicRunEntryDbAdapter.getInstance(context);
			                		 for (PublicRunEntryDb publicRunEntry : publicRunList)
			                		 {
			                			 dbAdapter.persistPublicRunEntryFromSync(publicRunEntry);
			                		 }
			                		 // Called once, after every entry from this list has been
			                		 // persisted.
			                		 dbAdapter.updateRunids();
			                	}
			                }
		                }
						// Sent both after a completed sync and when the lock skipped the call, but
						// not when an exception reaches the catch below.
						handler.sendEmptyMessage(SYNC_COMPLETE);
					}
					catch (Exception ex)
					{
						Log.e("error", "Fehler", ex);
					}
					break;
				}
			}
			// The result is always null; completion is reported only through the handler.
			return null;
		}
	}
	
}
