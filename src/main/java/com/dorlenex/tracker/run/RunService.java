/*
 * Runs the tracking loop of a run in the background. A message handler repeatedly starts location
 * searches, turns accepted fixes into a new run or new run entries, syncs entries at intervals and
 * speaks distance and speed through text-to-speech. Clients start and stop it through the
 * IRunService binder. The persisted run state read through RunStateHelper is the shared switch:
 * the handler reads it on every message, and once it is NONE the loops run down and stopService
 * ends the service. On creation it binds to the media player and internet radio services, so
 * announcements can pause their playback and resume it later.
 */
package com.dorlenex.tracker.run;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.RemoteException;
import android.speech.tts.TextToSpeech;
import android.speech.tts.TextToSpeech.OnInitListener;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;

import com.obvizo.library.i18n.T;
import com.obvizo.library.i18n.Texte;
import com.google.gson.Gson;
import com.dorlenex.tracker.SimpleRadioApplication;
import com.dorlenex.tracker.entities.LastLocation;
import com.dorlenex.tracker.entities.LastLocation.Provider;
import com.dorlenex.tracker.entities.LastLocation.Status;
import com.dorlenex.tracker.helper.Helper;
import com.dorlenex.tracker.helper.LocationHelper;
import com.dorlenex.tracker.helper.LocationHelper.MessageValue;
import com.dorlenex.tracker.helper.RunStateHelper;
import com.dorlenex.tracker.media.IInternetRadioService;
import com.dorlenex.tracker.media.IPlayerService;
import com.dorlenex.tracker.preferences.ObvizoPreferences;
import com.dorlenex.tracker.run.db.RunEntryDbSync;
import com.dorlenex.tracker.run.entities.Run;
import com.dorlenex.tracker.run.entities.RunEntry;
import com.dorlenex.tracker.run.entities.RunState.State;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class RunService extends Service implements OnInitListener {

	private IPlayerService mediaPlayerService = null;

	private IInternetRadioService radioPlayerService = null;
	
	
	/**
	 * Private message codes for the handler; any other msg.what is treated as a
	 * LocationHelper.MessageValue ordinal in the default branch, so these values must stay clear
	 * of that enum's ordinals.
	 */
	private final int START_LOCATION_SEARCH = 100;
	
	private final int CHECK_STATE = 101;
	
	private final int SPEAK = 102;
	
	private final int RESTART_MEDIA_PLAYER = 103;
	
	private final int RESTART_RADIO_PLAYER = 104;
	
	private final int SYNC_ENTRIES = 105;
	
	/** Textout via Android*/
	private TextToSpeech mTts;
	
	/** Speak Intervall m-Sekunden */
	private long speakIntervall = 30000;
	
	
	/** System wakelock */
	private PowerManager.WakeLock wakeLock;
	
	/** Display wakelock */
	private PowerManager.WakeLock dimLock;
	
	/** last location search */
	private long lastLocationSearch = 0;
	
	
	/**
	 * Epoch milliseconds of the last announcement; starting at 0 lets the first throttle check in
	 * onInit pass.
	 */
	private long lastSpeak;

	private TelephonyManager telephonyManager;
	
	private PhoneListener phoneListener;
	
	/**
	 * Created lazily on the first search and then reused; mHandler is handed to it, so its results
	 * come back as messages to the handler's default branch.
	 */
	private LocationHelper helper;
	
	/** Time to sync online if possible */
	private long syncIntervall = 60000 * 3;
	
	/**
	 * Written by PhoneListener and read in onInit, where announcements are skipped while it is
	 * false.
	 */
	private boolean isTelefonIdle = true;
    /**
     * Handler
     */
    private Handler mHandler = new Handler () {
    	@Override
    	public void handleMessage (Message msg) {
        	SimpleRadioApplication app = ((SimpleRadioApplication) getApplication().getApplicationContext());
        	
        	
        	SimpleDateFormat date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssz");
        	
        	// Read fresh on every message, so a state change made elsewhere, such as stopService
        	// setting NONE, ends each loop at its next tick.
        	State state = RunStateHelper.getRunState(getApplication());
    	
    		switch (msg.what) {
    		// While paused the search is only polled every 15 s and not started. In INIT or
    		// STARTED the start time is recorded for the CHECK_STATE watchdog, a full wake lock is
    		// taken once and kept until stopService, and a search begins. In NONE nothing happens,
    		// so the chain ends.
    		case START_LOCATION_SEARCH:
    			switch (state) {
    			case PAUSED:
    			case INIT_PAUSED:
    				mHandler.sendEmptyMessageDelayed(START_LOCATION_SEARCH, 15000);
    				break;
    			case INIT: 
    			case STARTED:
    				lastLocationSearch = Calendar.getInstance().getTimeInMillis();
    		    	if (wakeLock == null || !wakeLock.isHeld()) {
    		    		PowerManager powerManager= (PowerManager) getSystemService(POWER_SERVICE);
    				    wakeLock = powerManager.newWakeLock(
    				            PowerManager.FULL_WAKE_LOCK,
    				            "GPS WakeLock");
    				    wakeLock.acquire();
    		    	}
    		    	
    		    	if (helper == null) {
        		    	helper = new LocationHelper(
        		    			getApplication(), 
        		    			500, 
        		    			false, 
        		    			mHandler, 
        		    			false);
    		    	}
    		    	helper.startLocationSearch(false);
    				break;
    			}
    			break;
    		case CHECK_STATE:
    			// Watchdog that repeats every 10 s: if tracking is active and no search has
    			// started for over 60 s, for example last search at t=0 and a check at t=70 s, a
    			// new search is forced.
    			if ((state == State.INIT || state == State.STARTED) && 
    					Calendar.getInstance().getTimeInMillis() - lastLocationSearch > 60000) {
    				// one Minute until last location search reboot
    				mHandler.sendEmptyMessage(START_LOCATION_SEARCH);
    			}
    			
    			if (state == State.NONE) {
    				stopService();
    			} else {
    				mHandler.sendEmptyMessageDelayed(CHECK_STATE, 10000);
    			}
    			break;
    		case SPEAK:
    			// A fresh TextToSpeech engine is built on each tick, and the announcement itself
    			// happens in onInit once the engine is ready; a zero or negative interval disables
    			// speech.
    			if (state == State.STARTED && speakIntervall > 0) {
    				if (mTts != null) {
    					mTts.shutdown();
    				}
    				mTts = new TextToSpeech(getApplicationContext(), RunService.this);
    				
    			}
    			if (state != State.NONE) {
    				// Rescheduling uses at least 30 s, so an interval of 10000 still ticks every
    				// 30000 ms, and -1 keeps ticking every 30 s without speaking.
    				mHandler.sendEmptyMessageDelayed(SPEAK, Math.max(speakIntervall, 30000));
        		}
    			break;
    		case RESTART_MEDIA_PLAYER:
    			try {
					// Resumes only if playback was not restarted by other means during the 13 s
					// since onInit paused it.
					if (mediaPlayerService != null && !mediaPlayerService.isPlaying()) {
						mediaPlayerService.pauseStart();
					}
				} catch (Exception e) { Log.e("error", "Fehler", e); }
    			break;
    		case RESTART_RADIO_PLAYER:
    			try {
    				if (radioPlayerService != null) {
    					radioPlayerService.startAfterPause();
    				}
    			} catch (Exception e) {
    				Log.e("error", "Fehler", e);
    			}
    			break;
    		// The sync runs on the handler's thread and is rescheduled every syncIntervall while
    		// the run state is not NONE.
    		case SYNC_ENTRIES:
    			// Sync entries
    			RunEntryDbSync sync = new RunEntryDbSync(getApplicationContext(), false, null, false);
    			sync.performDbSync();
    			
    			if (state != State.NONE) {
    				mHandler.sendEmptyMessageDelayed(SYNC_ENTRIES, syncIntervall);
        		}
    			break;
    		default:
    			
    			// Location results arrive with msg.what set to the MessageValue ordinal and the
    			// fix serialized as JSON under "lastlocation".
    			MessageValue value = MessageValue.values()[msg.what];
    			
    			Bundle bundle = msg.getData();
    			Gson gson = new Gson();
    			LastLocation lastLocation;
    		try {
    			// A missing string makes Gson return null, which the null check below handles; a
    			// parse error substitutes a placeholder location marked MANUAL instead.
    			lastLocation = gson.fromJson(bundle.getString("lastlocation"), LastLocation.class);
    		} catch (Exception e) {
    			Log.e("error", "Fehler", e);
    			lastLocation = new LastLocation(0, 0, 0, 
    					Calendar.getInstance().getTime(), false, Status.MANUAL, 
    					"no location found", Calendar.getInstance().getTime(), Provider.UNKNOWN, 0);
    		}
    			
    			switch (value) {
    			case FINISHEDALLFOUND:
    			case FINISHEDGPSFOUND:
    			case FINISHEDNETFOUND:
    				// A fix is accepted only with a non-zero longitude and an accuracy under 120,
    				// so 80 passes while 150 is dropped and only the next search gets scheduled.
    				if (lastLocation != null && 
    						lastLocation.getLongitude() != 0 &&
    						state != State.NONE &&
    						lastLocation.getAccuracy() < 120) {
    				
    					// INIT_PAUSED: the first good fix ends the run state; INIT: the run is
    					// created from this fix and moves to STARTED; STARTED or PAUSED: an entry
    					// is appended to the current run.
    					if (state == State.INIT_PAUSED) {
    						RunStateHelper.setRunState(getApplication(), State.NONE);
    					} else if (state == State.INIT) {
    						new Run(lastLocation, getApplication());
    						RunStateHelper.setRunState(getApplication(), State.STARTED);
    					} else {
    					    Run run = new Run(getApplication());
    					    RunEntry entry = new RunEntry();
    					    // Entries recorded while paused are still stored but flagged as pause.
    					    if (RunStateHelper.getRunState(getApplication()) == State.PAUSED) {
    					    	entry.setPause(true);
    					    }
    					    entry.setLocation(lastLocation.getLocation());
    					    run.addRunEntry(entry);
    					}

    				}
    				
    				// Each finished search triggers the next one 5 s later while the run state is
    				// not NONE.
    				if (state != State.NONE) {
    					mHandler.sendEmptyMessageDelayed(START_LOCATION_SEARCH, 5000);
    				}
    				break;
    			case FINISHEDNOTFOUND:
    				// A failed search retries after 5 s whatever the state; if the state is NONE
    				// by then, the START_LOCATION_SEARCH branch does nothing.
    				mHandler.sendEmptyMessageDelayed(START_LOCATION_SEARCH, 5000);
    				break;
    			}
    			
    		}
    	}
    };
 
    private ServiceConnection mediaPlayerConnection;
    
    private OnClickListener mediaPlayerBindListener;
    
   private OnClickListener radioPlayerBindListener;
   
    
    private ServiceConnection radioPlayerConnection;
    
    
    /**
     * Binder call 
     */
    private final IRunService.Stub mBinder = new IRunService.Stub() {
    	/**
    	 * Start tracking positions
    	 * @param speakIntervall Time in millisecond, negative value to disable speech output
    	 */
		@Override
		public void start(long speakIntervall) throws RemoteException {
			RunService.this.speakIntervall = speakIntervall;
    	
			// Starts a search immediately, the watchdog after 1 s and the first speech tick after
			// max(interval, 30 s).
			mHandler.sendEmptyMessage(START_LOCATION_SEARCH);
			
			mHandler.sendEmptyMessageDelayed(CHECK_STATE, 1000);
			
			mHandler.sendEmptyMessageDelayed(SPEAK, Math.max(speakIntervall, 30000));
		
		}

		/**
		 * Stops location search
		 */
		@Override
		public void stop() throws RemoteException {
			stopService();
		}

		@Override
		public void setSpeakIntervall(long speakIntervall)
				throws RemoteException {
			// Only the field changes; the SPEAK tick already queued keeps its delay, and the new
			// value applies from the next one.
			RunService.this.speakIntervall = speakIntervall;
		}
    	
    };

    /**
     * The connection objects are built here, before onCreate passes them to bindService. Each
     * stores the remote interface on connect and resets it to null on disconnect, which is why
     * every use checks for null.
     */
    public RunService() {
    	
    	mediaPlayerBindListener = new OnClickListener()
	    {
	        @Override
	        public void onClick(View v)
	        {
	                // Binden des Services
	        	getApplication().bindService(
	                    new Intent(IPlayerService.class.getName()), 
	                    mediaPlayerConnection, 
	                    Context.BIND_AUTO_CREATE);
	        }
	    };
	    mediaPlayerConnection = new ServiceConnection()
	    {        
	        public void onServiceConnected(ComponentName className, IBinder service)
	        {
	                // Instanzieren des Services
	            mediaPlayerService = IPlayerService.Stub.asInterface(service);
	        }
	        public void onServiceDisconnected(ComponentName className)
	    {
	            // Verbindung zum Service verloren
	            mediaPlayerService = null;
	    }
	    };
	    
	    
    	radioPlayerBindListener = new OnClickListener()
	    {
	        @Override
	        public void onClick(View v)
	        {
	                // Binden des Services
	        	getApplication().bindService(
	                    new Intent(IPlayerService.class.getName()), 
	                    radioPlayerConnection, 
	                    Context.BIND_AUTO_CREATE);
	        }
	    };
	    radioPlayerConnection = new ServiceConnection()
	    {        
	        public void onServiceConnected(ComponentName className, IBinder service)
	        {
	                // Instanzieren des Services
	        	radioPlayerService = IInternetRadioService.Stub.asInterface(service);
	        }
	        public void onServiceDisconnected(ComponentName className)
	    {
	            // Verbindung zum Service verloren
	        	radioPlayerService = null;
	    }
	    };
 
    }
  
    @Override
    public void onCreate() { 
    	telephonyManager = 
    	(TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        
        phoneListener = new PhoneListener();
    	// Call-state listening is registered here and removed again in onDestroy.
    	telephonyManager.listen(phoneListener,PhoneStateListener.LISTEN_CALL_STATE);
        
        
        Intent intent = new Intent().setPackage(getPackageName());
    	intent.setAction("com.dorlenex.tracker.media.PLAYER_SERVICE");
        
        // Binding is asynchronous, so the player fields stay null until onServiceConnected runs;
        // the announcement and restart code checks for that.
        getApplication().bindService(
	              intent, 
	              mediaPlayerConnection, 
	              Context.BIND_AUTO_CREATE);
        
        
        Intent radioIntent = new Intent().setPackage(getPackageName());
        radioIntent.setAction("com.dorlenex.tracker.media.INTERNET_RADIO_SERVICE");
        
        getApplication().bindService(
	        		radioIntent, 
	        		radioPlayerConnection, 
	              Context.BIND_AUTO_CREATE);
        
    	// The full version syncs every 30 s, otherwise every 3 minutes; the first sync comes after
    	// one interval.
    	if (Helper.isFullVersion(getApplicationContext())) {
    		syncIntervall = 30000;
    	} else {
    		syncIntervall = 60000 * 3;
    	}
    	
        mHandler.sendEmptyMessageDelayed(SYNC_ENTRIES, syncIntervall);
    }
    
    /**
     * Implement binding
     */
	@Override
	public IBinder onBind(Intent intent) {
		
		return mBinder;
	}

	@Override
	public void onDestroy() {
		// Undoes the registrations and bindings made in onCreate and releases the speech engine.
		telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
		getApplication().unbindService(mediaPlayerConnection);
		getApplication().unbindService(radioPlayerConnection);
		if (mTts != null) {
			mTts.shutdown();
		}
		super.onDestroy();
	}

	/**
	 * Releases the wake locks, sets the run state to NONE, which stops every handler loop from
	 * rescheduling, then calls stopSelf; a failure while reading or writing the state is logged,
	 * so the service still stops.
	 */
	public void stopService() {

		if (wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
		}
		
		if (dimLock != null && dimLock.isHeld()) {
			dimLock.release();
		}			
		
		// Reset the run state
		try {
			if (RunStateHelper.getRunState(getApplicationContext()) != State.NONE) {
				RunStateHelper.setRunState(getApplicationContext(), State.NONE);
			}
		} catch (Exception e) { Log.e("error", "Fehler", e); }
		
		stopSelf();
	}
	@Override
	public void onInit(int status) {
        // Tries the device locale first and English second; if both are unavailable, nothing is
        // spoken.
        if (status == TextToSpeech.SUCCESS) {
            // Use the device language, fall back to English
            int result = mTts.setLanguage(Locale.getDefault());

            if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
            	result = mTts.setLanguage(Locale.ENGLISH);
            }
           
            if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
               Log.e("Error", "Language is not available.");
            } else {
           	ObvizoPreferences pref = ObvizoPreferences.getInstance(getApplication());
           	Texte t = pref.getTexte();
       		Run run = new Run(getApplication());
       		
       		String hwspeed = "";
       		
       		long pause = 200;

       		// Speaks only when the run reports a distance above -1 and no call has rung without
       		// the line returning to idle.
       		if (run.getDistance() > -1 && isTelefonIdle) {

       			// Throttle: with an interval of 30000 and lastSpeak 29500 ms ago, 29500 + 1000 >
       			// 30000, so it speaks; the 1 s slack keeps a tick that arrives slightly early from
       			// being skipped.
       			if (Calendar.getInstance().getTimeInMillis() - lastSpeak + 1000 > speakIntervall) {
                   lastSpeak = Calendar.getInstance().getTimeInMillis();
               	
               	// stop play sound
               	try {
                   	// Pauses the music player and the radio before speaking, with a restart 13 s
                   	// later; the radio restart is queued only when pause() reports that it paused.
                   	if (mediaPlayerService != null && mediaPlayerService.isPlaying()) {
           				mediaPlayerService.pauseStart();
           				mHandler.sendEmptyMessageDelayed(RESTART_MEDIA_PLAYER, 1000 * 13);
           			}
                   	if (radioPlayerService != null) {
                   		if (radioPlayerService.pause()) {
                   			mHandler.sendEmptyMessageDelayed(RESTART_RADIO_PLAYER, 1000 * 13);
                   		}
                   	}
                   	
       			} catch (RemoteException e) { 
       				Log.e("error", "Fehler", e); 
           		}
               	
               	// Queued in order, with 200 ms silences between the parts: distance label and
               	// value, total speed label and value, and last speed label with the speed from
               	// getLastSpeed(3).
               	mTts.speak(t.get(T.DISTANCE), TextToSpeech.QUEUE_ADD, null);
               	mTts.playSilence(pause, TextToSpeech.QUEUE_ADD, null);
               	mTts.speak(run.getDistanceAsString(t), TextToSpeech.QUEUE_ADD, null);
               	mTts.playSilence(pause, TextToSpeech.QUEUE_ADD, null);
               	mTts.speak(t.get(T.TOTAL_SPEED), TextToSpeech.QUEUE_ADD, null);
               	mTts.playSilence(pause, TextToSpeech.QUEUE_ADD, null);
               	mTts.speak(run.getSpeedAsString(t, run.getSpeed()), TextToSpeech.QUEUE_ADD, null);
               	mTts.playSilence(pause, TextToSpeech.QUEUE_ADD, null);
               	mTts.speak(t.get(T.LAST_SPEED), TextToSpeech.QUEUE_ADD, null);
               	mTts.playSilence(pause, TextToSpeech.QUEUE_ADD, null);
               	mTts.speak(hwspeed + run.getSpeedAsString(t, run.getLastSpeed(3)), TextToSpeech.QUEUE_ADD, null);
               	mTts.playSilence(pause, TextToSpeech.QUEUE_ADD, null);
       			}
       		}
            }
        } else {
            // Initialization failed.
            Log.e("ERROR", "Could not initialize TextToSpeech.");
        }
		
	}
	
	
	
	/**
	 * Ringing clears isTelefonIdle and idle sets it; off-hook changes nothing, so an answered
	 * incoming call stays non-idle until hang-up, while an outgoing call never clears it.
	 */
	private class PhoneListener extends PhoneStateListener
	{
	    private boolean detectRing = false;

	    @Override
	    public void onCallStateChanged(int state, String incomingNumber)
	    {
	        switch (state)
	        {
	            case TelephonyManager.CALL_STATE_IDLE:
	              try {
	            	  isTelefonIdle = true;
	              } catch (Exception e) {
	            	  
	              }
	            break;
	            case TelephonyManager.CALL_STATE_RINGING:
	              try {
	            	  isTelefonIdle = false;
	              } catch (Exception e) {
	            	  
	              }
	           break;
	            default:
	            break;
	        }
	    }
	}
	
}
