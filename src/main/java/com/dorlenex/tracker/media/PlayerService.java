/*
 * Runs a bound Android service that plays media URLs through a MediaPlayer and exposes transport
 * controls to clients through an IPlayerService binder. The binder methods delegate to private
 * methods that lock on the service instance, because calls from binder threads, the completion
 * listener, the phone listener and the watchdog handler all touch the same player. playSong
 * records the media state in the timestamp store and the URL in play history. It then either hands
 * likely video URLs to a separate activity or plays audio in place, and at the end of a track asks
 * the playlist database for the next URL. The player field becomes null whenever it is released,
 * so every caller has to tolerate a missing player until playSong builds a new one.
 */
package com.dorlenex.tracker.media;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.dorlenex.tracker.R;
import com.dorlenex.tracker.fm.db.TimestampDbAdapter;
import com.dorlenex.tracker.fm.entities.Timestamp;
import com.dorlenex.tracker.helper.Helper;
import com.dorlenex.tracker.media.db.PlaylistDbAdapter;
import com.dorlenex.tracker.preferences.ObvizoPreferences;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class PlayerService extends Service {
    int mValue = 0;

    /**
     * Replaced by playSong and set to null by stopThePlayer; the methods that use it check for
     * null under the service lock first.
     */
    private MediaPlayer mp = new MediaPlayer();
    /**
     * Holds whatever list setUrls last received. Navigation in startSong does not read it and asks
     * the playlist database for the next URL instead.
     */
    private List<String> urls = new ArrayList<String>();
    /**
     * Set on every playSong call from the URL's suffix, so it describes the most recent URL even
     * if playback then failed.
     */
    private boolean isVideo = false;
    private TelephonyManager telephonyManager;
    /**
     * Assigned before the old player is released and before preparation, so it names the requested
     * URL even when that URL could not be played.
     */
    private String currentUrl;
    private PhoneListener phoneListener;

    private int NOTIFY_ID = R.string.remote_service_started;

    /**
     * Message code that drives the mHandler watchdog loop, posted first from onCreate and then by
     * the handler itself.
     */
    private static final int CHECK_PLAYER_STOPPED = 1;
    private static final int REPORT_MSG = 1;
    /**
     * Idle counter that only mHandler updates. It grows in steps of 3, one step per check, and is
     * never cleared by a release.
     */
    private int stoppedSeconds = 0;

    /**
     * Becomes true when the watchdog releases the player. Audio playback, pauseStart and a
     * successful resume clear it again.
     */
    private boolean isStopped = false;
    /**
     * Chosen by the last current() call and read by the completion listener: true restarts the
     * CURRENT playlist entry, false advances to NEXT.
     */
    private boolean replay = false;

    /**
     * Binder calls arrive on binder threads, which is why the player-touching methods here lock on
     * PlayerService.this, the same monitor the synchronized helpers use.
     */
    private final IPlayerService.Stub mBinder = new IPlayerService.Stub() {
    	
        // The index must be valid for the given list, or urls.get throws before anything plays.
        // The list is stored but the URL chosen here is played directly.
        public void setUrls(List<String> urls, int index) {
            PlayerService.this.urls = urls;
            playSong(urls.get(index));
        }

        public List<String> getUrls() {
            return PlayerService.this.urls;
        }

        public String getCurrentUrl() {
            return PlayerService.this.currentUrl;
        }

        public boolean isStopped() {
        	return PlayerService.this.isStopped;
        }

        // The flag is stored before restarting, so it also governs every later track completion
        // until the next current() call.
        public void current(boolean replay) {
            PlayerService.this.replay = replay;
        	currentSong();
        }

		public void prev() {
        	prevSong();
        }

		public void next() {
        	nextSong();
        }

		public void pauseStart() {
        	pauseStartSong();
        }

		public void stop() {
        	stopSong();
        }

		public void stopPlayer() {
        	stopThePlayer();
        }

		public void resume() {
        	resumeSong();
        }

		public void forward() {
        	synchronized (PlayerService.this) {
        	if (mp != null) {
        		if (mp.isPlaying()) {
        			// Skips 10 s ahead only when more than 11 s remain. For example, with a
        			// duration of 60000, a position of 48000 leaves 12000 and seeks to 58000,
        			// while 49500 leaves 10500 and does nothing. A paused player is never moved.
        			if (mp.getDuration() - mp.getCurrentPosition() > 11000) {
            			mp.seekTo(mp.getCurrentPosition() + 10000);
        			}
        		}
        	}
        	}
        }

		public void rewind() {
        	synchronized (PlayerService.this) {
        	if (mp != null) {
        		if (mp.isPlaying()) {
        			// Moves back 10 s only past the 11 s mark. For example, 15000 becomes 5000,
        			// while 11000 exactly stays put. Like forward, it only acts while playing.
        			if (mp.getCurrentPosition() > 11000) {
            			mp.seekTo(mp.getCurrentPosition() - 10000);
        			}
        		}
        	}
        	}
        }
		
		public boolean isPlaying() {
			return isPlayingSong();
		}

		// Reports 0 once the player has been released, so clients see an empty track rather than
		// an error.
		public int getDuration() {
			synchronized (PlayerService.this) {
				return mp == null ? 0 : mp.getDuration();
			}
		}

		public int getCurrentPosition() {
			synchronized (PlayerService.this) {
				return mp == null ? 0 : mp.getCurrentPosition();
			}
		}

		public void seekTo(int position) {
			synchronized (PlayerService.this) {
				if (mp != null) {
					mp.seekTo(position);
				}
			}
		}

		// Reads the field without the lock, so the answer may already be outdated when the client
		// acts on it.
		public boolean isPlayerNull() {
			return mp == null;
		}

		public boolean isVideo() {
			return isVideo;
		}

    };

    
    /**
     * Each step is wrapped separately so that stop failing on an unprepared or errored player
     * still lets reset and release run. Setting the field to null afterwards turns later calls
     * into no-ops until playSong creates a new player.
     */
    private synchronized void stopThePlayer() {
    	if (mp != null) {
    		try {
    			mp.stop();
    		} catch (Exception e) {
    			// nothing to do
    		}
    		try {
    			mp.reset();
    		} catch (Exception e) {
    			// nothing to do
    		}
    		try {
    			mp.release();
    		} catch (Exception e) {
    			// nothing to do
    		}
            mp = null;
    	}
    }

    private synchronized boolean isPlayingSong() {
    	if (mp == null) {
    		return false;
    	}
    	return mp.isPlaying();
    }

    /**
     * Holds the service lock for the whole switch, including the blocking prepare, so controls and
     * the watchdog wait until the new track has started or failed.
     */
    private synchronized void playSong(String url) {
        try {
	
        	// Marks media as running and clears the stop flag first. Otherwise a stop flag left
        	// from earlier would make the watchdog release the new player at its next check.
        	TimestampDbAdapter tdba = TimestampDbAdapter.getInstance(getApplicationContext());
        	Timestamp timestamp = tdba.getTimestamp();
        	timestamp.setMediarunning(true);
        	timestamp.setMediastop(false);
        	tdba.persistTimestamp(timestamp);
        	
        	CharSequence text = getText(R.string.remote_service_started);

            // Set the icon, scrolling text and timestamp
            Notification notification = new Notification(R.drawable.playbackstart, url,
                    System.currentTimeMillis());

            ObvizoPreferences ap = ObvizoPreferences.getInstance(this);

        	PlaylistDbAdapter pdba = PlaylistDbAdapter.getInstance(getApplicationContext());
        	// History is written before playback is attempted, so URLs that then fail to prepare
        	// are still recorded.
        	pdba.insertPlayHistory(url);

        	currentUrl = url;
            // The previous player is fully released before a fresh one is created, since a
            // released MediaPlayer cannot be reused.
            stopThePlayer();
            mp = new MediaPlayer();
        	if (url.toLowerCase().endsWith("3gp") || url.toLowerCase().endsWith("mp4") || url.toLowerCase().endsWith(".m4b") ||
        			url.toLowerCase().endsWith(".3g2") ||
        			url.toLowerCase().endsWith(".3g2") ||
        			url.toLowerCase().endsWith(".3gp") ||
        			url.toLowerCase().endsWith(".3gp2") ||
        			url.toLowerCase().endsWith(".3gpp") ||
        			url.toLowerCase().endsWith(".3mm") ||
        			url.toLowerCase().endsWith(".60d") ||
        			url.toLowerCase().endsWith(".aep") ||
        			url.toLowerCase().endsWith(".ajp") ||
        			url.toLowerCase().endsWith(".amv") ||
        			url.toLowerCase().endsWith(".amx") ||
        			url.toLowerCase().endsWith(".arf") ||
        			url.toLowerCase().endsWith(".asf") ||
        			url.toLowerCase().endsWith(".asx") ||
        			url.toLowerCase().endsWith(".avb") ||
        			url.toLowerCase().endsWith(".avi") ||
        			url.toLowerCase().endsWith(".avs") ||
        			url.toLowerCase().endsWith(".avs") ||
        			url.toLowerCase().endsWith(".axm") ||
        			url.toLowerCase().endsWith(".bik") ||
        			url.toLowerCase().endsWith(".bin") ||
        			url.toLowerCase().endsWith(".bix") ||
        			url.toLowerCase().endsWith(".box") ||
        			url.toLowerCase().endsWith(".bsf") ||
        			url.toLowerCase().endsWith(".byu") ||
        			url.toLowerCase().endsWith(".camrec") ||
        			url.toLowerCase().endsWith(".cvc") ||
        			url.toLowerCase().endsWith(".d2v") ||
        			url.toLowerCase().endsWith(".d3v") ||
        			url.toLowerCase().endsWith(".dat") ||
        			url.toLowerCase().endsWith(".dav") ||
        			url.toLowerCase().endsWith(".dce") ||
        			url.toLowerCase().endsWith(".dif") ||
        			url.toLowerCase().endsWith(".dir") ||
        			url.toLowerCase().endsWith(".divx") ||
        			url.toLowerCase().endsWith(".dmb") ||
        			url.toLowerCase().endsWith(".dpg") ||
        			url.toLowerCase().endsWith(".dsy") ||
        			url.toLowerCase().endsWith(".dv") ||
        			url.toLowerCase().endsWith(".dvr-ms") ||
        			url.toLowerCase().endsWith(".dvx") ||
        			url.toLowerCase().endsWith(".dxr") ||
        			url.toLowerCase().endsWith(".evo") ||
        			url.toLowerCase().endsWith(".eye") ||
        			url.toLowerCase().endsWith(".f4v") ||
        			url.toLowerCase().endsWith(".fbr") ||
        			url.toLowerCase().endsWith(".fbz") ||
        			url.toLowerCase().endsWith(".fcp") ||
        			url.toLowerCase().endsWith(".flc") ||
        			url.toLowerCase().endsWith(".flh") ||
        			url.toLowerCase().endsWith(".fli") ||
        			url.toLowerCase().endsWith(".flv") ||
        			url.toLowerCase().endsWith(".flx") ||
        			url.toLowerCase().endsWith(".gl") ||
        			url.toLowerCase().endsWith(".grasp") ||
        			url.toLowerCase().endsWith(".gvi") ||
        			url.toLowerCase().endsWith(".gvp") ||
        			url.toLowerCase().endsWith(".hkm") ||
        			url.toLowerCase().endsWith(".ifo") ||
        			url.toLowerCase().endsWith(".imovieproj") ||
        			url.toLowerCase().endsWith(".imovieproject") ||
        			url.toLowerCase().endsWith(".ivf") ||
        			url.toLowerCase().endsWith(".ivr") ||
        			url.toLowerCase().endsWith(".ivs") ||
        			url.toLowerCase().endsWith(".izz") ||
        			url.toLowerCase().endsWith(".izzy") ||
        			url.toLowerCase().endsWith(".lsf") ||
        			url.toLowerCase().endsWith(".lsx") ||
        			url.toLowerCase().endsWith(".m1pg") ||
        			url.toLowerCase().endsWith(".m1v") ||
        			url.toLowerCase().endsWith(".m21") ||
        			url.toLowerCase().endsWith(".m21") ||
        			url.toLowerCase().endsWith(".m2a") ||
        			url.toLowerCase().endsWith(".m2t") ||
        			url.toLowerCase().endsWith(".m2ts") ||
        			url.toLowerCase().endsWith(".m2v") ||
        			url.toLowerCase().endsWith(".m4e") ||
        			url.toLowerCase().endsWith(".m4u") ||
        			url.toLowerCase().endsWith(".m4v") ||
        			url.toLowerCase().endsWith(".meta") ||
        			url.toLowerCase().endsWith(".mgv") ||
        			url.toLowerCase().endsWith(".mj2") ||
        			url.toLowerCase().endsWith(".mjp") ||
        			url.toLowerCase().endsWith(".mjpg") ||
        			url.toLowerCase().endsWith(".mkv") ||
        			url.toLowerCase().endsWith(".mnv") ||
        			url.toLowerCase().endsWith(".mod") ||
        			url.toLowerCase().endsWith(".modd") ||
        			url.toLowerCase().endsWith(".moov") ||
        			url.toLowerCase().endsWith(".mov") ||
        			url.toLowerCase().endsWith(".movie") ||
        			url.toLowerCase().endsWith(".mp21") ||
        			url.toLowerCase().endsWith(".mp21") ||
        			url.toLowerCase().endsWith(".mp2v") ||
        			url.toLowerCase().endsWith(".mp4") ||
        			url.toLowerCase().endsWith(".mp4v") ||
        			url.toLowerCase().endsWith(".mpe") ||
        			url.toLowerCase().endsWith(".mpeg") ||
        			url.toLowerCase().endsWith(".mpg") ||
        			url.toLowerCase().endsWith(".mpg2") ||
        			url.toLowerCase().endsWith(".mpv2") ||
        			url.toLowerCase().endsWith(".mqv") ||
        			url.toLowerCase().endsWith(".msdvd") ||
        			url.toLowerCase().endsWith(".msh") ||
        			url.toLowerCase().endsWith(".mswmm") ||
        			url.toLowerCase().endsWith(".mts") ||
        			url.toLowerCase().endsWith(".mtv") ||
        			url.toLowerCase().endsWith(".mvb") ||
        			url.toLowerCase().endsWith(".mvc") ||
        			url.toLowerCase().endsWith(".mvd") ||
        			url.toLowerCase().endsWith(".nsv") ||
        			url.toLowerCase().endsWith(".nvc") ||
        			url.toLowerCase().endsWith(".ogm") ||
        			url.toLowerCase().endsWith(".ogv") ||
        			url.toLowerCase().endsWith(".par") ||
        			url.toLowerCase().endsWith(".pds") ||
        			url.toLowerCase().endsWith(".piv") ||
        			url.toLowerCase().endsWith(".playlist") ||
        			url.toLowerCase().endsWith(".pmf") ||
        			url.toLowerCase().endsWith(".prel") ||
        			url.toLowerCase().endsWith(".pro") ||
        			url.toLowerCase().endsWith(".prproj") ||
        			url.toLowerCase().endsWith(".pva") ||
        			url.toLowerCase().endsWith(".pxv") ||
        			url.toLowerCase().endsWith(".qt") ||
        			url.toLowerCase().endsWith(".qtch") ||
        			url.toLowerCase().endsWith(".qtl") ||
        			url.toLowerCase().endsWith(".qtz") ||
        			url.toLowerCase().endsWith(".rcproject") ||
        			url.toLowerCase().endsWith(".rdb") ||
        			url.toLowerCase().endsWith(".rec") ||
        			url.toLowerCase().endsWith(".rm") ||
        			url.toLowerCase().endsWith(".rmvb") ||
        			url.toLowerCase().endsWith(".roq") ||
        			url.toLowerCase().endsWith(".rp") ||
        			url.toLowerCase().endsWith(".rts") ||
        			url.toLowerCase().endsWith(".rts") ||
        			url.toLowerCase().endsWith(".rum") ||
        			url.toLowerCase().endsWith(".rv") ||
        			url.toLowerCase().endsWith(".sbk") ||
        			url.toLowerCase().endsWith(".sbt") ||
        			url.toLowerCase().endsWith(".scm") ||
        			url.toLowerCase().endsWith(".scm") ||
        			url.toLowerCase().endsWith(".scn") ||
        			url.toLowerCase().endsWith(".sfvidcap") ||
        			url.toLowerCase().endsWith(".smi") ||
        			url.toLowerCase().endsWith(".smil") ||
        			url.toLowerCase().endsWith(".smk") ||
        			url.toLowerCase().endsWith(".smv") ||
        			url.toLowerCase().endsWith(".spl") ||
        			url.toLowerCase().endsWith(".srt") ||
        			url.toLowerCase().endsWith(".ssm") ||
        			url.toLowerCase().endsWith(".str") ||
        			url.toLowerCase().endsWith(".stx") ||
        			url.toLowerCase().endsWith(".svi") ||
        			url.toLowerCase().endsWith(".swf") ||
        			url.toLowerCase().endsWith(".swi") ||
        			url.toLowerCase().endsWith(".swt") ||
        			url.toLowerCase().endsWith(".tda3mt") ||
        			url.toLowerCase().endsWith(".tivo") ||
        			url.toLowerCase().endsWith(".tod") ||
        			url.toLowerCase().endsWith(".tp") ||
        			url.toLowerCase().endsWith(".tpr") ||
        			url.toLowerCase().endsWith(".trp") ||
        			url.toLowerCase().endsWith(".ts") ||
        			url.toLowerCase().endsWith(".vc1") ||
        			url.toLowerCase().endsWith(".vdo") ||
        			url.toLowerCase().endsWith(".veg") ||
        			url.toLowerCase().endsWith(".vem") ||
        			url.toLowerCase().endsWith(".vf") ||
        			url.toLowerCase().endsWith(".vfw") ||
        			url.toLowerCase().endsWith(".vgz") ||
        			url.toLowerCase().endsWith(".vid") ||
        			url.toLowerCase().endsWith(".viewlet") ||
        			url.toLowerCase().endsWith(".viv") ||
        			url.toLowerCase().endsWith(".vivo") ||
        			url.toLowerCase().endsWith(".vlab") ||
        			url.toLowerCase().endsWith(".vob") ||
        			url.toLowerCase().endsWith(".vp6") ||
        			url.toLowerCase().endsWith(".vp7") ||
        			url.toLowerCase().endsWith(".vro") ||
        			url.toLowerCase().endsWith(".w32") ||
        			url.toLowerCase().endsWith(".wcp") ||
        			url.toLowerCase().endsWith(".wm") ||
        			url.toLowerCase().endsWith(".wmd") ||
        			url.toLowerCase().endsWith(".wmmp") ||
        			url.toLowerCase().endsWith(".wmv") ||
        			url.toLowerCase().endsWith(".wmx") ||
        			url.toLowerCase().endsWith(".wvx") ||
        			url.toLowerCase().endsWith(".xvid") ||
        			url.toLowerCase().endsWith(".yuv") ||
        			url.toLowerCase().endsWith(".zm1") ||
        			url.toLowerCase().endsWith(".zm2") ||
        			url.toLowerCase().endsWith(".zm3") ||
        			url.toLowerCase().endsWith(".zmv")) {
        		// The fresh player stays idle in this branch and the activity does the playing, so
        		// isPlaying stays false and the watchdog counts this time as idle.
        		isVideo = true;

        		Intent intent = new Intent();
        		intent.setClass(this, VideoViewDemo.class);
        		intent.putExtra("mediaurl", url);
        		// Starting an activity from a Service context requires FLAG_ACTIVITY_NEW_TASK,
        		// otherwise Android throws.
        		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        		startActivity(intent);
        	} else {
        		isVideo = false;
            	isStopped = false;
	            // setDataSource and prepare throw IOException for unreachable or unreadable
	            // sources. That is caught below, leaving the new player allocated but not started.
	            mp.setDataSource(url);
	            mp.prepare();
	            mp.start();
	
	            // Registered after start. When a track ends, this either replays the current
	            // playlist entry or advances, which keeps playback going through the playlist.
	            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
	
	                public void onCompletion(MediaPlayer arg0) {
	                	if (replay) {
	                		currentSong();
	                	} else {
	                		nextSong();
	                	}
	                }
	
	            });
        	}

        } catch (IOException e) {
            // playback could not be started
        }

    }

    private void currentSong() {
        startSong(PlaylistDbAdapter.CurrentPlaylistPosition.CURRENT);
    }

    private void nextSong() {
    	startSong(PlaylistDbAdapter.CurrentPlaylistPosition.NEXT);
    }

    private void prevSong() {
    	startSong(PlaylistDbAdapter.CurrentPlaylistPosition.PREV);
    }

    /**
     * Opens a private adapter instance just for this lookup and closes it in the finally block
     * before playback begins, so no database handle stays open during prepare. A null URL makes
     * playSong throw, and any such exception ends here with nothing new started.
     */
    private void startSong(PlaylistDbAdapter.CurrentPlaylistPosition type) {
    	String url = null;
    	try {
	    	PlaylistDbAdapter pdba = new PlaylistDbAdapter();
	    	pdba.open(getApplicationContext());
	    	try {
	    		url = pdba.getCurrentPlaylistUrl(type);
	    	} finally {
	    		pdba.close();
	    	}
	    	playSong(url);
    	} catch (Exception e) {
    		// nothing to do
    	}
    }
    
    /**
     * Toggles between pause and start. IllegalStateException, for example on a stopped player, is
     * swallowed, so the call then has no effect.
     */
    private synchronized void pauseStartSong() {
    	try {
        	if (mp != null) {
        		if (mp.isPlaying()) {
            		mp.pause();
        		} else {
                	isStopped = false;
            		mp.start();
        		}
        	}
    	} catch (Exception e) {
    		// nothing to do
    	}
    }

    /**
     * Stops without releasing. MediaPlayer cannot start from the stopped state, so a later resume
     * or pauseStart fails quietly until playSong prepares a new player.
     */
    private synchronized void stopSong() {
    	if (mp != null) {
			mp.stop();
    	}
    }

    /**
     * The flag is cleared only after start succeeds, so a failed resume leaves isStopped as it
     * was.
     */
    private synchronized void resumeSong() {
    	if (mp != null) {
    		try {
				mp.start();
		    	isStopped = false;
    		} catch (IllegalStateException e) {
    			// player is not prepared
    		}
    	}
    }

    /**
     * detectRing remembers that this listener paused the playback. As a result, the idle state
     * only resumes what a ringing call interrupted, and a track the user had paused stays paused.
     */
    private class PhoneListener extends PhoneStateListener {
        private boolean detectRing = false;

        public PhoneListener() {
            super();
        }

        /**
         * Off-hook is not handled, so for ringing, then off-hook, then idle, the flag survives the
         * call and playback resumes when the call ends.
         */
        public void onCallStateChanged(int state, String incomingNumber) {
        	synchronized (PlayerService.this) {
        	try {
        		switch (state) {
        		case TelephonyManager.CALL_STATE_RINGING:
					if (mp != null) {
						if (mp.isPlaying()) {
							detectRing = true;
							mp.pause();
						}
					}
        		    break;
        		case TelephonyManager.CALL_STATE_IDLE:
        			if (detectRing && mp != null) {
			        	isStopped = false;
	        			mp.start();
	        			detectRing = false;
        			}
        			break;
        		}
        	} catch (Exception e) {
        		// player is in a broken state, release it
        		stopThePlayer();
        	}
        	}
        }
    }

    @Override
    public void onCreate() {
    	

        // The listener is registered for the whole service lifetime and removed in onDestroy.
        telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        phoneListener = new PhoneListener();
        telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_SERVICE_STATE);
        telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);

        // The first watchdog check runs after 5 s. After that, the handler reschedules itself
        // every 3 s.
        mHandler.sendEmptyMessageDelayed(CHECK_PLAYER_STOPPED, 5000);

    }

    @Override
    public void onDestroy() {
        // Cancel the persistent notification.
    	Helper.clearNotification(getApplicationContext());

        // LISTEN_NONE unregisters the phone listener. Removing pending messages ends the
        // self-rescheduling watchdog, which would otherwise keep posting after destruction.
        telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
        mHandler.removeMessages(CHECK_PLAYER_STOPPED);

        stopThePlayer();
    }

	@Override
	public IBinder onBind(Intent intent) {
		// Every bind receives the same stub, so all clients share one player and one playlist
		// state.
		return mBinder;
	}

	/**
	 * Watchdog loop that runs for the whole service lifetime. Each check adds 3 to stoppedSeconds
	 * while nothing is playing and resets it to 0 while playing, so 101 quiet checks in a row (303
	 * > 300) release the player, about five minutes.
	 */
	private Handler mHandler = new Handler() {
        // Runs on the handler's looper. The check takes the service lock so it cannot overlap a
        // playSong or control call that is in progress.
        @Override public void handleMessage(Message msg) {
            switch (msg.what) {
            case CHECK_PLAYER_STOPPED:
            	synchronized (PlayerService.this) {
            	try {
	            	if (mp != null && mp.isPlaying()) {
	            		stoppedSeconds = 0;
	            	} else {
	            		stoppedSeconds += 3;
	            	}
            	} catch (Exception e) {
            		// A player that throws on isPlaying is treated like an idle one, so a broken
            		// player is also released after the timeout.
            		stoppedSeconds += 3;
            	}
            	// The stored stop flag forces a release at the next tick regardless of the
            	// counter. Because the counter is not reset afterwards, every later idle tick
            	// repeats the release, which is a no-op once the field is null.
            	if (stoppedSeconds > 300 || TimestampDbAdapter.getInstance(getApplication()).getTimestamp().isMediastop()) {
	            	stopThePlayer();
	            	isStopped = true;
            	}
            	}

            	// Rescheduled outside the lock and on every path, so the loop continues until
            	// onDestroy removes the pending message.
            	mHandler.sendMessageDelayed(mHandler.obtainMessage(CHECK_PLAYER_STOPPED), 3000);
            
        	}
        }
    };

}
