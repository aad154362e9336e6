/*
 * Runs a server-driven check of radio stations: while this screen is open the music stream is
 * muted and the internet radio service is started and bound, and the OK button launches a
 * background CheckTask. Each round asks the server for the next station id, loads that station
 * from the local database, puts its URL into the current radio playlist, starts playback through
 * the service and polls until it plays, reports a corrupt stream or a minute passes, then sends
 * the outcome back. The task and the UI thread share station, bodyString, mService and
 * autoCheckInProgress. A Handler redraws bodyString every three seconds while the check runs, and
 * onDestroy clears the flag so the loop ends after its current round.
 */
package com.dorlenex.tracker.preferences;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.util.Linkify;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.obvizo.library.i18n.Texte;
import com.dorlenex.tracker.R;
import com.dorlenex.tracker.fm.db.FmDbAdapter;
import com.dorlenex.tracker.fm.db.TimestampDbAdapter;
import com.dorlenex.tracker.fm.entities.FMStation;
import com.dorlenex.tracker.fm.entities.Timestamp;
import com.dorlenex.tracker.json.JSONAction;
import com.dorlenex.tracker.json.JSONBaseAdapter;
import com.dorlenex.tracker.json.JSONBaseAdapter.ResultType;
import com.dorlenex.tracker.media.IInternetRadioService;
import com.dorlenex.tracker.media.IPlayerService;
import com.dorlenex.tracker.media.db.PlaylistDbAdapter;
import com.dorlenex.tracker.media.db.PlaylistDbAdapter.CurrentPlaylistType;

import java.util.ArrayList;
import java.util.Calendar;

public class LinkCheck extends Activity {
	private ObvizoPreferences pref;
	private Texte t;
	private static final int ACTIVITY_START=1;
	private static final int REFRESH_BODY=3;
	private boolean startHome=false;
	private IInternetRadioService mService=null;
	private boolean autoCheckInProgress=false;
	private TextView textBody;
	private String bodyString="";
	private CheckTask ct;
	private FMStation station;
	private long beforeStopTime=0;
	private Intent service;
	

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    pref = ObvizoPreferences.getInstance(this);
		setContentView(R.layout.text_1button);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		AudioManager am = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
		// Muted so the stations under test are not heard; onDestroy unmutes the stream.
		am.setStreamMute(AudioManager.STREAM_MUSIC, true);
		
		this.getIntent();
		 //Setze den Bildschirm titel oben rechts  
		 TextView text = (TextView)findViewById(R.id.text_headline);  
		 text.setText("LinkCheck");
		 
		 textBody = (TextView) findViewById(R.id.text_body);
		 textBody.setAutoLinkMask(Linkify.ALL);
		 textBody.setLinksClickable(true);
		
		 service= new Intent();
		service.setAction("com.dorlenex.tracker.media.INTERNET_RADIO_SERVICE");
		service.setPackage(getPackageName());
		// Started as well as bound so the service runs on its own; mConnection receives the binder
		// asynchronously, so mService stays null until onServiceConnected runs.
		this.startService(service);
		bindService(service, mConnection, Context.BIND_AUTO_CREATE);
		
		 Button buttonOK = (Button) findViewById(R.id.button1);
		 buttonOK.setText("OK");
		 buttonOK.setOnClickListener(new View.OnClickListener() {  
	            public void onClick(View view) {  
	            	// The flag keeps repeated taps from starting a second CheckTask; only
	            	// onDestroy clears it, so at most one task runs per screen.
	            	if (!autoCheckInProgress) {
	            		autoCheckInProgress=true;
	            		ct = new CheckTask();
	            		ct.execute();
	            		// Starts the redraw cycle in mHandler, which keeps rescheduling itself
	            		// while the flag stays true.
	            		mHandler.sendEmptyMessage(REFRESH_BODY);
	            	}
	            }  
	        });
	}
	
	 private ServiceConnection mConnection = new ServiceConnection() {
			 // Called when the connection with the service is established
			 public void onServiceConnected(ComponentName className,
	                 IBinder service) {
				 // Playback that is already running is stopped, so a later isPlaying result comes
				 // from a station started by the check.
				 mService = IInternetRadioService.Stub.asInterface(service);
				 try{
					 if(mService!=null)
						 if (mService.isPlaying()) 
							 mService.stop();
				 }catch (Exception e) {
						Log.e("error", "Fehler", e);
	        	    }					 
			 }
			
			// Called when the connection with the service disconnects
		public void onServiceDisconnected(ComponentName className) {
			 mService = null;
		}
	 };
	 
	 private View.OnClickListener mBindListener = new View.OnClickListener() {
		 public void onClick(View v) {
		bindService((new Intent(IPlayerService.class.getName())), mConnection,
		                 Context.BIND_AUTO_CREATE);
		}
	 };
	 
	 /**
	  * Blocking network, database and sleep calls run here off the UI thread; doInBackground
	  * returns null and no onPostExecute is defined.
	  */
	 private class CheckTask  extends AsyncTask {

		@Override
		protected Object doInBackground(Object... params) {
			int counter=0;
			// Each iteration checks at most one station; the loop ends when autoCheckInProgress is
			// cleared or after 701 rounds, because counter++>=700 first holds when counter is 700
			// before the increment.
			while (true) {
				// Reset every round so a failed server call or lookup leaves station null and the
				// playback part below is skipped.
				station=null;
				JSONBaseAdapter ba = new JSONBaseAdapter();
				try {
					 ba.setActionId(JSONAction.NEXT_CHECKSTATION.getAction());
		  		     ba.setTimeout(3000);
					 ba.setMaxReconnect(1);
					 JSONBaseAdapter returnAdapter = ba.getFromUrl(pref.getObvizoHome()+pref.getObvizoHomeExt(), pref.getConfigPath(),  ResultType.NO_CACHE);
					 int stationId=returnAdapter.optInt("stationid", 0);
					 // A stationid of 0 or below means no station is checked in this round.
					 if (stationId>0) {
						 FmDbAdapter fmAdapter=FmDbAdapter.getInstance(getApplicationContext());
						 station = fmAdapter.getFMStation(stationId);
						 // Only stations with a non-empty stored URL are checked; any other
						 // station is dropped by setting station back to null.
						 if ((station.getUrl() !=null) && (station.getUrl().length()>0)) {
							 ArrayList<String> selectedUrlList = new ArrayList<String>();
							 selectedUrlList.add(station.getDecrUrl());
							 PlaylistDbAdapter playlistAdapter=PlaylistDbAdapter.getInstance(getApplicationContext());
							 // The single URL is stored as the current radio playlist at position
							 // 0 before playback is started.
							 playlistAdapter.insertCurrentPlaylist(CurrentPlaylistType.RADIO, selectedUrlList, 0);
							 bodyString+="Checking: " + station.getName();
						 } else {
							 station=null;
						 }
					 } else {
						 station=null;
					 }
					 
				} catch (Exception e) {
					Log.e("error", "Fehler", e);
        	    }	
				if (station!=null) {
					beforeStopTime= Calendar.getInstance().getTimeInMillis();
					TimestampDbAdapter stopDb=TimestampDbAdapter.getInstance(getApplicationContext());
					Timestamp stopTimestamp = stopDb.getTimestamp();
					// The fmstop flag is cleared in the stored timestamp before playback; the
					// failure paths below set it and mediastop to true.
					stopTimestamp.setFmstop(false);
					stopDb.persistTimestamp(stopTimestamp);
					// A station whose playback could not be started is not reported.
					boolean started=true;
					try {
						// If this call throws, the service is started and bound again, the thread
						// waits two seconds for the connection, and start is tried once more; a
						// second failure marks the round as not started.
						mService.start(pref.getCacheDir(), pref.getMaxCacheSizeInMB(), true);
					} catch (Exception e1) {
						// Fehler in Verbindung mit dem Service, deswegen neu starten
						service= new Intent();
						service.setAction("com.dorlenex.tracker.media.INTERNET_RADIO_SERVICE");
						service.setPackage(getPackageName());
						startService(service);
						bindService(service, mConnection, Context.BIND_AUTO_CREATE);
						try {
							Thread.sleep(2000);
							mService.start(pref.getCacheDir(), pref.getMaxCacheSizeInMB(), true);
						} catch (Exception e) {
							Log.e("error", "Fehler", e);
							started=false;
						}
					}
					boolean stationcheckok=false;
					// With started false the do-while still sleeps and polls once before leaving,
					// but no result is sent to the server.
					boolean stationCheckActive=started;
					long wait_start=Calendar.getInstance().getTimeInMillis();
					do {
						try {
							// Polls every five seconds; the one-minute limit counts from
							// wait_start, so it triggers at the first poll after 60000 ms, about
							// the twelfth or thirteenth.
							Thread.sleep(5000);
							if ((Calendar.getInstance().getTimeInMillis()-wait_start)>1000*60) {
								// Wenn nach einer minute ein eine Anwort kommt, wird die Prüfung der Station abgebrochen
								try {
									mService.stop();
								} catch (Exception e) {
									Log.e("error", "Fehler", e);
									TimestampDbAdapter db = TimestampDbAdapter.getInstance(getApplicationContext());
									Timestamp timestamp = db.getTimestamp();
									timestamp.setMediastop(true);
									timestamp.setFmstop(true);
									db.persistTimestamp(timestamp);
									Thread.sleep(5000);
								}
								stationcheckok=false;
								stationCheckActive=false;
							} else if (mService!=null) {
								// Playing counts as success and a corrupt stream as failure; both
								// stop playback and end polling, while any other state waits for
								// the next poll.
								if (mService.isPlaying()) {
									stationcheckok=true;
									stationCheckActive=false;
									try {
										mService.stop();
									} catch (Exception e) {
										// If stop fails, both stop flags are written to the stored
										// timestamp and the thread pauses before polling ends.
										TimestampDbAdapter db = TimestampDbAdapter.getInstance(getApplicationContext());
										Timestamp timestamp = db.getTimestamp();
										timestamp.setMediastop(true);
										timestamp.setFmstop(true);
										db.persistTimestamp(timestamp);
										Thread.sleep(2000);
									}
								} else if (mService.isCorruptStream()) {
									stationcheckok=false;
									stationCheckActive=false;
									try {
										mService.stop();
									} catch (Exception e) {
										TimestampDbAdapter db = TimestampDbAdapter.getInstance(getApplicationContext());
										Timestamp timestamp = db.getTimestamp();
										timestamp.setMediastop(true);
										timestamp.setFmstop(true);
										db.persistTimestamp(timestamp);
										Thread.sleep(2000);
									}
								}
							}
						} catch (Exception e) {
							// Any exception during a poll ends this station's check as failed; the
							// log names the station when it has a name.
							if ((station==null)||(station.getName()==null)) {
								Log.e("error", "Fehler bei null station", e);
							} else {
								Log.e("error", "Fehler bei Station: " + station.getName(), e);
							}
							stationcheckok=false;
							stationCheckActive=false;
							try {
								mService.stop();
							} catch (Exception e1) {
								TimestampDbAdapter db = TimestampDbAdapter.getInstance(getApplicationContext());
								Timestamp timestamp = db.getTimestamp();
								timestamp.setMediastop(true);
								timestamp.setFmstop(true);
								db.persistTimestamp(timestamp);
								try {
									Thread.sleep(5000);
								} catch (InterruptedException e2) {
									e2.printStackTrace();
								}
							}
						}
					} while (stationCheckActive);
					beforeStopTime=0;
					if (started) {
						// Only stations whose playback was started are reported to the server.
						updateCorrupt(stationcheckok);
					}
					// Appended from the background thread; the Handler shows the new text on its
					// next three-second redraw.
					bodyString+=" --- Erfolgreich: " + stationcheckok + "\n";
				}
				if (!autoCheckInProgress)
					break;
				if (counter++>=700)
					break;
			}
			try {
				// Stops playback once the loop has ended, whichever way it left.
				mService.stop();
			} catch (Exception e) {
				Log.e("error", "Fehler", e);
			}
			
			
			
			
			return null;
		}
	 }
	 
	 @Override
	 protected void onDestroy() {
		 // Leaving the screen ends the check loop after its current round, lets the music stream
		 // sound again and unbinds the service (a failed start may have bound it twice).
		 autoCheckInProgress=false;
		 ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).setStreamMute(AudioManager.STREAM_MUSIC, false);
		 try {
			 unbindService(mConnection);
		 } catch (Exception e) {
			 Log.e("error", "Fehler", e);
		 }
		 super.onDestroy();
	 }

	 /**
	  * Sends the result for the shared station field as an UPDATE_CORRUPT action with checkok and
	  * stationid; it is called only while station is non-null, the response is not read, and
	  * errors are only logged.
	  */
	 private void updateCorrupt(boolean stationCheckOk) {
			JSONBaseAdapter ba = new JSONBaseAdapter();
	        try {
	        	 ba.setActionId(JSONAction.UPDATE_CORRUPT.getAction());
	        	 ba.put("checkok", stationCheckOk);
	        	 ba.put("stationid", station.getId());
	  		     ba.setTimeout(3000);
				 ba.setMaxReconnect(1);
				 ba.getFromUrl(pref.getObvizoHome()+pref.getObvizoHomeExt(), pref.getConfigPath(),  ResultType.NO_CACHE);	
	        } catch (Exception e) {
				Log.e("error", "Fehler", e);
    	    }
		}
	 
	 /**
	  * REFRESH_BODY copies bodyString into the view and reposts itself after 3000 ms until
	  * autoCheckInProgress is cleared, so text added after the last redraw is not shown.
	  */
	 private Handler mHandler = new Handler() {
		 @Override
		 public void handleMessage(Message msg) {
			 switch(msg.what) {
			 case REFRESH_BODY: 
				textBody.setText(bodyString);
				if (autoCheckInProgress)
					sendEmptyMessageDelayed(REFRESH_BODY, 3000);
				break;
			 default: super.handleMessage(msg); 
			 }
		 }
		};
}
