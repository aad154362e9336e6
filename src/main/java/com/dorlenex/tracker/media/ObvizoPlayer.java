/*
 * Runs the media player screen. It binds to and starts PlayerService, then polls it once a second
 * through a Handler to move the progress bar, show position and duration, swap the play/pause icon
 * and refresh the title when the playing URL changes. Sleep-timer state lives in
 * TimestampPreferences: the screen re-reads it at most every 20 seconds, stops the service once
 * the timer is due and shows the stop time on the timer button. Buttons and the header gallery
 * pass user actions to the service or to the playlist database. Each setContentView, including the
 * one in onConfigurationChanged, leads to onContentChanged, which looks up all views again and
 * rewires their listeners.
 */
package com.dorlenex.tracker.media;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.obvizo.library.i18n.T;
import com.dorlenex.tracker.R;
import com.dorlenex.tracker.helper.ActionHelper;
import com.dorlenex.tracker.helper.Helper;
import com.dorlenex.tracker.helper.MenuHelper;
import com.dorlenex.tracker.media.adapter.PlayerGalleryAdapter;
import com.dorlenex.tracker.media.db.MediaDbAdapter;
import com.dorlenex.tracker.media.db.PlaylistDbAdapter;
import com.dorlenex.tracker.media.entities.Media;
import com.dorlenex.tracker.media.entities.Playlist;
import com.dorlenex.tracker.media.entities.ScrollTextView;
import com.dorlenex.tracker.preferences.ObvizoPreferences;
import com.dorlenex.tracker.radio.player.adapter.MenuListAdapter;
import com.dorlenex.tracker.radio.player.adapter.MenuListEntry;
import com.dorlenex.tracker.timestamp.preference.TimestampPreferences;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Formatter;
import java.util.List;
import java.util.Locale;

/**
 * Main activity of the player.
 * Shows and controls the player service
 *
 */
public class ObvizoPlayer extends Activity  implements AdapterView.OnItemSelectedListener, AdapterView.OnItemClickListener {	
	/**
	 * View that shows media duration and position
	 */
	private TextView         textDuration;
	/**
	 * Shows the current media name. It is replaced only when the service's URL differs from
	 * currentUrl.
	 */
	private ScrollTextView   textTitle;
	private ObvizoPreferences pref;
	private ImageButton      buttonPlay;
	private ImageButton      buttonTimer;
	private Button           buttonTimerText;
	/**
	 * Null until onServiceConnected and again after a disconnect. Uses outside explicit null
	 * checks sit inside try blocks that catch Exception.
	 */
	private IPlayerService    mService     = null;
	/**
	 * URL whose name textTitle shows. It is reset to "" so the next poll while playing reloads the
	 * name from the media database.
	 */
	private String           currentUrl;
	/**
	 * Time in ms of the last sleep-timer check. It is set to 0 to force a check on the next tick,
	 * or pushed a year ahead when no timer is set.
	 */
	private long             lastSleepTest = 0;
	private static final int START_ACTIVITY = 0;
	/**
	 * Creation time. The handler finishes the activity once the service reports stopped and more
	 * than 60000 ms have passed since this moment.
	 */
	private long starttime = 0;
	/**
	 * Taken from the "playernewstart" extra. When true, onServiceConnected restarts the current
	 * playlist and then clears the extra.
	 */
	private boolean newStart = false;
	/**
	 * Set in onDestroy. The handler then stops rescheduling itself, and setProgress returns 0
	 * without touching the service.
	 */
	private boolean isInterrupted = false;
	private boolean showPauseButton = false;
	/**
	 * The activity's orientation
	 */
	private int lastOrientation = 0;
	/**
	 * Whether the orientation has changed
	 */
	private boolean orientationHasChanged = false;
	private LinearLayout bannerlayout;
	
	/**
	 * Shared by stringForTime, which empties the builder before each format. The Formatter appends
	 * into this exact builder, so onContentChanged replaces both together.
	 */
	private StringBuilder   mFormatBuilder;
	private Formatter       mFormatter;
	/**
	 * Progress slider of the player
	 */
	private ProgressBar     mProgress;
	/**
	 * Current media list
	 */
	private List<Media> mediaList = new ArrayList<Media>();
	/**
	 * Media gallery
	 */
	private Gallery gallery;
	
	/**
	 * Intent to call the service
	 */
	private Intent service;
	
	@Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        pref = ObvizoPreferences.getInstance(this);
        
        Intent i = getIntent();

        // Start point for the one-minute close rule in mHandler.
        this.starttime = Calendar.getInstance().getTimeInMillis();
        this.newStart = i.getBooleanExtra("playernewstart", false);
        
		// Display rotation, used only for the orientation flag below. The layout choice uses the
		// configuration orientation instead.
		int orientation = getWindowManager().getDefaultDisplay().getOrientation();
    	if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) { // Portrait	    	    		
    		// setContentView triggers onContentChanged, which already wires the views against the
    		// still-empty mediaList. onCreate then repeats the lookups after loading the playlist.
    		setContentView(R.layout.media_mp3player_portrait);
    		
    	}
    	else {
    		setContentView(R.layout.media_mp3player);
    		
    	}
		
        
    	textDuration = (TextView) findViewById(R.id.text_Duration);  
        textTitle = (ScrollTextView) findViewById(R.id.text_Title);
        
        buttonTimer = (ImageButton) findViewById(R.id.button_timer); 
        buttonTimerText = (Button) findViewById(R.id.button_timer_text);
        // Starts from a known state, because updateTimer only swaps visibility when it differs.
        // For example, with a future sleep time and the text GONE, the text becomes visible and
        // the icon is hidden.
        buttonTimerText.setVisibility(View.GONE);
        updateTimer();
        
        /** footer **/
        Gallery galleryFooter = (Gallery) findViewById(R.id.gallery_footer);        	       	
    	MenuHelper helper = new MenuHelper(this, MenuHelper.EntryType.LASTMEDIA);    	   
    	helper.initGallery(galleryFooter, MenuHelper.MenuEntries.MEDIA);
    	galleryFooter.setSelection(2);    		
        textTitle.startScroll();
        pref.getTexte();
        
        PlaylistDbAdapter dbPlaylist = PlaylistDbAdapter.getInstance(this);
        // This list backs the header gallery. onItemClick writes it back as the current media
        // playlist.
        mediaList = dbPlaylist.getCurrentMediaList();    
        gallery = (Gallery) findViewById(R.id.gallery_header);        
        gallery.setAdapter(new PlayerGalleryAdapter(this, mediaList));
        gallery.setOnItemSelectedListener(this);
        gallery.setOnItemClickListener(this);
       
        mFormatBuilder = new StringBuilder();
        mFormatter = new Formatter(mFormatBuilder, Locale.getDefault());
        
        currentUrl = "";           
        
		// On a fresh instance lastOrientation is still 0, so the flag is set whenever the display
		// rotation is not 0. onDestroy then only unbinds and leaves the service running when the
		// activity is being recreated for a configuration change.
		if (orientation != this.lastOrientation) this.orientationHasChanged = true;
		this.lastOrientation = orientation;
        
        mProgress = (ProgressBar) findViewById(R.id.progress_bar);
        
        if (mProgress != null) {
            if (mProgress instanceof SeekBar) {
                SeekBar seeker = (SeekBar) mProgress;
                seeker.setOnSeekBarChangeListener(mSeekListener);
            }
            // A maximum of 1000 makes progress per-mille: setProgress maps position/duration onto
            // 0..1000, and the seek listener maps it back.
            mProgress.setMax(1000);
        }
             
        service = new Intent(this, PlayerService.class);
        service.setAction("com.dorlenex.tracker.media.PLAYER_SERVICE");
        // Binding with BIND_AUTO_CREATE gives the proxy. The extra startService keeps the service
        // running after unbind, and onDestroy decides whether to stop it.
        this.bindService(service, mConnection , Context.BIND_AUTO_CREATE);
        this.startService(service);
        
        setButtons();
        
        // First tick one second after creation. From then on the handler schedules each following
        // tick itself.
        mHandler.sendEmptyMessageDelayed(SHOW_PROGRESS, 1000);
        
    }
	
	@Override
    protected void onDestroy() {
		super.onDestroy();
		try {
			// Set before anything else so a pending SHOW_PROGRESS tick does not reschedule.
			this.isInterrupted = true;
			// Only unbinds if the service is still playing, unknown or the orientation flag is set
			// while the activity is recreated for a configuration change;
			// otherwise the service was started with startService, so it must also be stopped to
			// end it.
			if (this.mService == null || this.mService.isPlaying() || (this.orientationHasChanged && getChangingConfigurations() != 0)) this.unbindService(mConnection);
	        else {
	        	
	        	this.unbindService(mConnection);
	        	this.stopService(this.service);
	        }   
		}
		catch (Exception e) {
			// Reached when a service call above throws, for example from a dead remote. It unbinds
			// and stops, ignoring any further failure.
			try {
				this.unbindService(mConnection);
	        	this.stopService(this.service);
			}
			catch (Exception ex) {}
			
		}
	}
   
    
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	// ActionHelper fills the options menu, and selections are dispatched by item id below.
    	ActionHelper.createOptionMenu(this, menu);
    	return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	ActionHelper.startMenuActivity(this, item.getItemId());    	    	
        return true;
    }
	
    /**
     * Updates the progress view every second and closes the
     * activity if the player stays stopped for more than a minute.
     *
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {                
                case SHOW_PROGRESS:
                	try {
						// Example: created at time t and polled at t + 61000 ms while the service
						// is stopped, the screen finishes and no further tick is queued.
						if (mService != null && 
								mService.isStopped() && 
								(Calendar.getInstance().getTimeInMillis() - starttime) > 60000) {						
							finish();
						}
						else if (!isInterrupted) {
						
							// setProgress returns the playback position in ms, or 0 when nothing
							// is playing.
							int pos = setProgress();                
							msg = obtainMessage(SHOW_PROGRESS);
							// Aligns the next tick to the next full playback second. For example,
							// pos 12345 gives a delay of 1000 - 345 = 655 ms, and pos 0 gives 1000
							// ms.
							sendMessageDelayed(msg, 1000 - (pos % 1000));
						}
					} catch (Exception e) {
						Log.e("error", "Fehler", e);
						// A failed tick is retried after one second unless the activity is being
						// destroyed.
						if (!isInterrupted) sendEmptyMessageDelayed(SHOW_PROGRESS, 1000);
					}
					// Runs on every tick, including ticks after finish() or an exception, so the
					// title, icon and timer stay current.
					updateViewElements();
                    break;
            }
        }
    };
    
    /**
     * Connects Service.
     */
    private View.OnClickListener mBindListener = new View.OnClickListener() {
        public void onClick(View v) {
            bindService((new Intent(IPlayerService.class.getName())), mConnection, Context.BIND_AUTO_CREATE);
        }
    };
    
    
    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Wraps the binder in the interface proxy used by all other service calls.
            mService = IPlayerService.Stub.asInterface(service);
            try {
            	if (newStart) {
            		try {

            			// wait for mediastop in database should be set to true
            			TimestampPreferences tsPref = TimestampPreferences.getInstance(ObvizoPlayer.this);
            			// The stop flag is set first and the media-stop flag is cleared only after
            			// the two-second wait, before current(false) starts the stored playlist.
            			tsPref.setStop(true);
            			Thread.sleep(2000);
                        tsPref.setMediaStop(false);
                        // play current media playlist
                        mService.current(false);

                        // set playernewstart to false after restart of player
                        getIntent().putExtra("playernewstart", false);

                        
            		}
            		catch (Exception e) {
            			try {
						Log.e("error", "Fehler", e);
						// If the restart fails, the player is stopped so it does not stay half
						// started.
						mService.stopPlayer();
						}
            			catch (Exception ex) {
            				Log.e("error", "", ex);
            			}
            			
            			Log.e("error", "", e);
	           		}	
        			          		
            	} 
            	
            	// When the service reports video, this screen closes right after connecting, after
            	// any restart above.
            	if (mService.isVideo()) finish();
            	
            } catch (RemoteException e) {
				Log.e("error", "Fehler", e);				
			}
            
        }
        public void onServiceDisconnected(ComponentName className) {
            // Cleared so the polling code and onDestroy skip service calls.
            mService = null;
        }
    };
    
    
    
    /**
     * Called from each handler tick and from onContentChanged. It checks the sleep timer at most
     * every 20 s, reloads the title when the URL changes and sets the play/pause icon.
     */
    private void updateViewElements() {
    	boolean isPlaying = true;
    	try {
    		
    		// Example: with lastSleepTest at 0 the check runs at once, and the next one runs at
    		// least 20000 ms later.
    		if (Calendar.getInstance().getTimeInMillis() > (this.lastSleepTest + 20000)) {
        		this.lastSleepTest = Calendar.getInstance().getTimeInMillis();
        		// isSleepTime also resets the stored timer when it is due, so the stop is issued
        		// only once.
        		if (mService != null && isSleepTime()) {
        			try {
        				mService.stop();
        				Helper.clearNotification(getApplicationContext());
        			}catch (Exception e) {
        			}
        				
        		}
        		// A sleep time of 0 means no timer is set. The timer dialog resets lastSleepTest
        		// to 0 to enable checks again.
        		if (getSleepTime() == 0) {
	            	// don't check again in this process
        			Calendar next = Calendar.getInstance();
        			next.add(Calendar.YEAR, 1);
        			this.lastSleepTest = next.getTimeInMillis();
        		}
        		
    			updateTimer();
    		}
    		
    		// The title is looked up only while playing, and only when the service URL differs
    		// from the one already shown.
    		if (mService != null && !mService.isPlayerNull() && mService.isPlaying()) {    	
        		if (!currentUrl.equals(mService.getCurrentUrl())) 
        		{
        			currentUrl = mService.getCurrentUrl();        			
        			MediaDbAdapter dbAdapter = MediaDbAdapter.getInstance(this);
        			String mediaName = dbAdapter.getMediaName(currentUrl);        			
        			textTitle.setText(mediaName);
        		}    		
        	}    	
    		else {
    			isPlaying = false;
    		}       
	    }
	    
	    catch (Exception e) {
	    	// Any failure, like a stopped or missing player, falls back to the play icon.
	    	isPlaying = false;
	    }
	    // While playing, the button offers pause. Its click sends pauseStart to the service.
	    if (isPlaying)  buttonPlay.setImageResource(R.drawable.button_player_pause);    
		else buttonPlay.setImageResource(R.drawable.button_player_play);    
    }
    
    /* 
     * Formats a time in milliseconds as [h:]mm:ss
     */
    private String stringForTime(int timeMs) {
	    // Example: 3725000 ms gives 3725 s, so hours 1, minutes 2 and seconds 5, formatted
	    // "1:02:05". 65000 ms gives "01:05" without an hour part.
	    int totalSeconds = timeMs / 1000;	
	    int seconds = totalSeconds % 60;
	    int minutes = (totalSeconds / 60) % 60;
	    int hours   = totalSeconds / 3600;
	
	    // The Formatter appends to this builder, so it must be emptied, or the result would
	    // contain earlier strings too.
	    mFormatBuilder.setLength(0);	
	    return hours > 0 ? mFormatter.format("%d:%02d:%02d", hours, minutes, seconds).toString() : mFormatter.format("%02d:%02d", minutes, seconds).toString();	
	}
    
    /**
     * True from the first touch-driven change until the drag ends. setProgress skips updates
     * meanwhile, so the thumb is not pulled back under the finger.
     */
    private boolean mDragging;
    
    /**
     * Returns 0 without touching views when there is no service or player, the user is dragging,
     * the activity is being destroyed or playback is paused. That 0 gives the handler a plain 1000
     * ms delay.
     */
    private int setProgress() {
    	int position = 0; 
    	try {
	    	if (mService == null || mService.isPlayerNull() || mDragging || this.isInterrupted || !mService.isPlaying())
	    		return 0;
	        position = mService.getCurrentPosition();
	        int duration = mService.getDuration();
	        
	        if (mProgress != null) {
	        	// duration > 0 avoids a division by zero. A position past the duration leaves the
	        	// bar and text unchanged but is still returned.
	        	if (duration > 0 && duration >= position) {
	            // use long to avoid overflow
	            long pos = 1000L * position / duration;
	            mProgress.setProgress( (int) pos);
	            
	            
	            // Example: 90000 and 240000 ms give "01:30 / 04:00".
	            String timeString = stringForTime(position) + " / " + stringForTime(duration);
	            if (textDuration != null) textDuration.setText(timeString);	            
	            
	        	}
	        	
	        }
    	}
    	catch (Exception e) {
    		e.printStackTrace();
    	}
        return position;
    }
    
    private SeekBar.OnSeekBarChangeListener mSeekListener = new SeekBar.OnSeekBarChangeListener() {
        // Cached duration in ms, read when a drag starts and again on each change.
        long duration;
        public void onStartTrackingTouch(SeekBar bar) {
            try {
				duration = mService.getDuration();
			} catch (Exception e) {				
				e.printStackTrace();
			}
        }
        public void onProgressChanged(SeekBar bar, int progress, boolean fromtouch) {
            if (fromtouch) {
                // Only user changes set the flag. Calls to setProgress from code arrive with
                // fromtouch false.
                mDragging = true;
                try {
                	duration = mService.getDuration();
                	// Example: progress 250 with duration 240000 seeks to 60000 ms. A seek is sent
                	// for each move, not only on release.
                	long newposition = duration * progress / 1000L;
					mService.seekTo( (int) newposition);
				} catch (Exception e) {
					e.printStackTrace();
				}
            }
        }
        public void onStopTrackingTouch(SeekBar bar) {
            // The flag is cleared first so the immediate refresh is not skipped and the bar jumps
            // to the real position.
            mDragging = false;
            setProgress();
        }
    };
    
    /**
     * Updates the view with sleep time
     *
     */
    private void updateTimer() {
    	TimestampPreferences tsPref = TimestampPreferences.getInstance(this);
        // An absolute time in ms, compared with the current time below.
        long sleeptime = tsPref.getSleepTime();
        // The views are found again if this runs before they were looked up.
        if (this.buttonTimerText == null) {
        	this.buttonTimerText = (Button) findViewById(R.id.button_timer_text);
            buttonTimer = (ImageButton) findViewById(R.id.button_timer); 
        }
        // A future stop time swaps the clock icon for a text button showing the stop time.
        if (sleeptime > Calendar.getInstance().getTimeInMillis()) {        	        	
        	Date s = new Date(sleeptime);    	    	
        	// "hh" is a 12-hour field without AM/PM, so a stop at 14:30 shows "02:30".
        	SimpleDateFormat sf = new SimpleDateFormat("hh:mm");    	        	
        	this.buttonTimerText.setText(sf.format(s));
        	if (this.buttonTimerText.getVisibility() == View.GONE) {
        		this.buttonTimerText.setVisibility(View.VISIBLE);
        		this.buttonTimer.setVisibility(View.GONE);
        	}
        	
        }
        else {
        	// A past or unset time restores the icon and clears the text.
        	if (this.buttonTimerText.getVisibility() == View.VISIBLE) {
        		this.buttonTimerText.setVisibility(View.GONE);
        		this.buttonTimer.setVisibility(View.VISIBLE);
        	}
        	this.buttonTimerText.setText("");
        }             	
    }
	
	/**
	 * checks whether sleeptime is true
	 * 
	 * @return true, if sleeptime is true, else false
	 */
    public boolean isSleepTime() { 
    	
    	TimestampPreferences tsPref = TimestampPreferences.getInstance(this);
    	// When due, the timer is reset to 0 at once, so only the first call after expiry returns
    	// true.
    	boolean isStopped = tsPref.isSleepTime();
    	if (isStopped) {           		
    		tsPref.updateSleepTimer(0);           		
    	}
    	return isStopped;
    	
    }
 
    /**
     * 
     * @return time for next sleep stop
     */
    public long getSleepTime() {

    	// Returns 0 when no timer is set. updateViewElements relies on that to pause its checks.
    	TimestampPreferences tsPref = TimestampPreferences.getInstance(this);
    	return tsPref.getSleepTime();
    	
    }
	
	@Override
	public boolean dispatchTouchEvent (MotionEvent ev) {
		
		int[] location = new int[2];
		// Uses bannerlayout, which setButtons assigns during the first setContentView. The event
		// then goes to the default dispatch unchanged.
		this.bannerlayout.getLocationInWindow(location);
		Rect  r = new Rect(location[0],location[1],location[0]+bannerlayout.getWidth(),location[1]+bannerlayout.getHeight());
		
		return super.dispatchTouchEvent(ev);
	}
	
	/**
	 * Finds the controls in the current layout and attaches listeners. It is called from onCreate
	 * and from onContentChanged, so each new layout gets its own listeners, and buttonPlay is kept
	 * for updateViewElements.
	 */
	private void setButtons() {
		this.bannerlayout = (LinearLayout) findViewById(R.id.layout_banner);
		// Giving the banner a click listener makes it clickable, so taps on it are consumed
		// without any action.
		this.bannerlayout.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				
			}
		});
		buttonPlay = (ImageButton) findViewById(R.id.button_play);    	
		ImageButton buttonPrev = (ImageButton) findViewById(R.id.button_prev);    	
		ImageButton buttonNext = (ImageButton) findViewById(R.id.button_next);
		ImageButton buttonToPlaylist = (ImageButton) findViewById(R.id.button_playlist);
		ImageButton buttonToQuicklist = (ImageButton) findViewById(R.id.button_quicklist);
		// This local shadows the field, so the timer text listener below triggers the button from
		// this layout.
		final ImageButton buttonTimer = (ImageButton) findViewById(R.id.button_timer);  
		
			
		buttonPlay.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View v) {    			    			
                try {   
                	// set the variable 
        			// that the user wants to start
                	// the media again
        			TimestampPreferences tsPref = TimestampPreferences.getInstance(ObvizoPlayer.this);
        			tsPref.setMediaStop(false);
        			
        			// send the message to playerservice
                	mService.pauseStart();
                	
                } catch (Exception e) {
                	
                	// The fallback clears the media-stop flag and tries to stop the player. If
                	// that also fails, the error is ignored.
                	try {
                		 // set the variable 
            			// that the user wants to start
                    	// the media again
            			TimestampPreferences tsPref = TimestampPreferences.getInstance(ObvizoPlayer.this);
            			tsPref.setMediaStop(false);
                		mService.stopPlayer();        		
                		
                	}
                	catch(Exception ex) {}
                }
    			
    		}        		        		        		
		});
		
		buttonPrev.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View v) {    			    			
                try {                	        			
                	// Failures use the same fallback as the play button.
                	mService.prev();                	
                	
                } catch (Exception e) {
                	
                	try {
                		// set the variable 
            			// that the user wants to start
                    	// the media again
                		TimestampPreferences tsPref = TimestampPreferences.getInstance(ObvizoPlayer.this);
            			tsPref.setMediaStop(false);
            			
                		mService.stopPlayer();        		
                		
                	}
                	catch(Exception ex) {}
                }
    			
    		}        		        		        		
		});
		
		buttonNext.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View v) {    			    			
                try {                	        			
                	// Failures use the same fallback as the play button.
                	mService.next();                	
                	
                } catch (Exception e) {
                	
                	try {

                		// set the variable 
            			// that the user wants to start
                    	// the media again
            			TimestampPreferences tsPref = TimestampPreferences.getInstance(ObvizoPlayer.this);
            			tsPref.setMediaStop(false);

						mService.stopPlayer();
                		
                		
                	}
                	catch(Exception ex) {}
                }
    			
    		}        		        		        		
		});
		
		// The playlist button may be absent from a layout, so it is wired only when found.
		if (buttonToPlaylist != null) buttonToPlaylist.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View v) {
    			// get all non reserved entries            			
    			PlaylistDbAdapter plAdapter = PlaylistDbAdapter.getInstance(ObvizoPlayer.this);
    			Cursor playlistCursor = plAdapter.getNormalPlaylists();
    			// add all entries to an array 
    			String[] playlistArray = plAdapter.getPlaylistNameArray(playlistCursor, 1, ObvizoPlayer.this.pref.getTexte());
    			ArrayList<MenuListEntry> menuList = new ArrayList<MenuListEntry>();
    			for (int i = 0; i < playlistArray.length; i++) {
        			menuList.add(new MenuListEntry(R.drawable.blank_line, playlistArray[i]));	
        		}	
    			MenuListAdapter adapter = new MenuListAdapter(ObvizoPlayer.this, menuList, true);	
    			// The names are already copied into menuList, so the cursor can be closed before
    			// the dialog opens.
    			playlistCursor.close();
    			// show dialog with all playlists and add the selected playlist entry
    	    	new AlertDialog.Builder(ObvizoPlayer.this)    	    		  
    	    		.setTitle(pref.getText(T.MESSAGE_ADD_TO_PLAYLIST))    	    		
    	    		.setAdapter(adapter, new DialogInterface.OnClickListener() {	    		
    	    				public void onClick(DialogInterface dialog, int which) {    	    					
    	    					try {
    	    						// get the db adapter for entry selection
    	    						MediaDbAdapter mediaAdapter = MediaDbAdapter.getInstance(ObvizoPlayer.this);
    	    						String mediaUrl = mService.getCurrentUrl();
    	    						String mediaName = mediaAdapter.getMediaName(mediaUrl);
    	    						// get the playlist id
    	    						PlaylistDbAdapter plAdapter = PlaylistDbAdapter.getInstance(ObvizoPlayer.this);
    	    						// The cursor is reopened on click and must list the playlists
    	    						// in the same order as when the dialog was built.
    	    						Cursor playlistCursor = plAdapter.getNormalPlaylists();
    	    						try {
    	    						// A fresh cursor sits before the first row, so moving by which
    	    						// + 1 lands on row which. For example, dialog item 0 maps to
    	    						// the first playlist.
    	    						playlistCursor.move(which + 1);
    	    						// Column 0 of the row gives the playlist id. The current
    	    						// media's name and URL are added to that playlist.
    	    						plAdapter.insertPlaylistEntries(playlistCursor.getInt(0), mediaName, mediaUrl);		     					
    	    						playlistCursor.getInt(0);
    	    						} finally {
    	    						// close the cursor
    	    						playlistCursor.close();
    	    						}
    	    						// show a message that entry is added
    	        					Toast.makeText(ObvizoPlayer.this, pref.getText(T.MESSAGE_TO_PLAYLIST_ADDED), Toast.LENGTH_SHORT).show();
    	    					}
    	    					catch(Exception e) {    	    						
    	    						// On failure only a log entry is written and no toast is
    	    						// shown.
    	    						Log.e("error", e.getMessage());        	        					
    	    					}
    	    				}    	    			
    	    	}).show();
    		}
		});
		
		// Adds the current media to the quick-list playlist, found by type. Failures are ignored
		// silently, with no message.
		buttonToQuicklist.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View v) {
    			// add an entry to quicklist
            	try {
        			// get the db adapter for entry selection
        			MediaDbAdapter mediaAdapter = MediaDbAdapter.getInstance(ObvizoPlayer.this);
        			String mediaUrl = mService.getCurrentUrl();
        			String mediaName = mediaAdapter.getMediaName(mediaUrl);
        			// get the playlist id
        		    PlaylistDbAdapter plAdapter = PlaylistDbAdapter.getInstance(ObvizoPlayer.this);               		         
        		    int playlistId = plAdapter.getPlaylistIdByType(Playlist.Type.C_QUICKLIST);        		        
    				plAdapter.insertPlaylistEntries(playlistId, mediaName, mediaUrl); 
    				// show a message that entry is added
    				Helper.showMessage(ObvizoPlayer.this, pref.getText(T.MESSAGE_TO_QUICKLIST_ADDED));
        				                                        
            	} catch (Exception e) {
            		
                } 	
    		}        		        		        		
		});
		
		// Dialog items 0 to 4 map to updateSleepTimer with 0, 15, 30, 60 and 90, where 0 turns the
		// timer off.
		if (buttonTimer != null) buttonTimer.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View v) {    			    			
                // Dialog with the possible values for sleep timer     			    	
		    	ArrayList<MenuListEntry> menuList = new ArrayList<MenuListEntry>();
		    	menuList.add(new MenuListEntry(R.drawable.blank_line, "off"));	
		    	menuList.add(new MenuListEntry(R.drawable.blank_line, "15 min"));	
		    	menuList.add(new MenuListEntry(R.drawable.blank_line, "30 min"));
		    	menuList.add(new MenuListEntry(R.drawable.blank_line, "60 min"));	
		    	menuList.add(new MenuListEntry(R.drawable.blank_line, "90 min"));		    			    	
		    	MenuListAdapter adapter = new MenuListAdapter(ObvizoPlayer.this, menuList, true);	
		    	new AlertDialog.Builder(ObvizoPlayer.this)    	    		  
	    			.setTitle(pref.getText(T.MESSAGE_ACTIVATE_TIMER))    	    		
	    			.setAdapter(adapter, new DialogInterface.OnClickListener() {	    		
	    				public void onClick(DialogInterface dialog, int which) {
	    					try{
	    						TimestampPreferences tsPref = TimestampPreferences.getInstance(ObvizoPlayer.this);
	    						
	    						switch(which) {
		    						case 0:
		    							tsPref.updateSleepTimer(0);
		    							break;
		    						case 1:	    							
		    							tsPref.updateSleepTimer(15);
		    							break;
		    						case 2:
		    							tsPref.updateSleepTimer(30);
		    							break;
		    						case 3:
		    							tsPref.updateSleepTimer(60);
		    							break;
		    						case 4:
		    							tsPref.updateSleepTimer(90);
		    							break;
	    						}
	    						// Forces a sleep check and timer refresh on the next handler tick,
	    						// about a second later.
	    						ObvizoPlayer.this.lastSleepTest = 0;
	    					}
	    					catch(Exception e) {}
	    				}    	    			
		    	}).show();	    	
    		}
		});
		
		if (this.buttonTimerText != null) this.buttonTimerText.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View v) {    			    			
                // The text button shares the icon's listener, so both open the same dialog.
                buttonTimer.performClick();
    		}
		});
		
		
		try { 
			this.textTitle.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View v) {
    			String title = ObvizoPlayer.this.textTitle.getText().toString();    			

    			// Titles of three characters or fewer do nothing.
    			if (title == null || title.length() <= 3) return;
    			try { title = URLEncoder.encode(title, "UTF-8");}
    			catch (UnsupportedEncodingException e) {}
    			
    			// Opens a web search for the title. ".mp3" survives URL encoding unchanged, so for
    			// example "My Song.mp3" becomes "My+Song.mp3" and then the query "My+Song".
    			startActivity(new Intent(Intent.ACTION_VIEW,
    		            Uri.parse("http://www.google.de/search?q=" + title.replace(".mp3", ""))));    			    			
    		}
		});}catch(Exception e) {}
		
	}
	
	/**
	 * Runs after each setContentView, including the first one in onCreate before its own lookups.
	 * It reuses mediaList as it is at that moment, which is empty on that first call.
	 */
	@Override
    public void onContentChanged() {
       	// footer       	
    	Gallery galleryFooter = (Gallery) findViewById(R.id.gallery_footer);        	       	
    	MenuHelper helper = new MenuHelper(this, MenuHelper.EntryType.LASTMEDIA);    	   
    	helper.initGallery(galleryFooter, MenuHelper.MenuEntries.MEDIA);
    	galleryFooter.setSelection(2);       			
        
		gallery = (Gallery) findViewById(R.id.gallery_header);        
        gallery.setAdapter(new PlayerGalleryAdapter(this, mediaList));
        gallery.setOnItemSelectedListener(this);
        gallery.setOnItemClickListener(this);
        // Forces the title to reload from the media database the next time playback is seen.
        currentUrl = "";           
        mFormatBuilder = new StringBuilder();
        mFormatter = new Formatter(mFormatBuilder, Locale.getDefault());    
        textDuration = (TextView) findViewById(R.id.text_Duration);  
        textTitle = (ScrollTextView) findViewById(R.id.text_Title);
        textTitle.startScroll();
        buttonTimerText = (Button) findViewById(R.id.button_timer_text);
        buttonTimer = (ImageButton) findViewById(R.id.button_timer);
        mProgress = (ProgressBar) findViewById(R.id.progress_bar);
        
        if (mProgress != null) {
            if (mProgress instanceof SeekBar) {
                SeekBar seeker = (SeekBar) mProgress;
                seeker.setOnSeekBarChangeListener(mSeekListener);
            }
            mProgress.setMax(1000);
        }
        // Listeners are attached before updateViewElements, which needs buttonPlay to be set.
        setButtons();
        updateTimer();
        updateViewElements();
       	
       	super.onContentChanged();
    }


	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
    	if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) { // Portrait	    	    		
    		setContentView(R.layout.media_mp3player_portrait);
    		
    	}
    	else {
    		setContentView(R.layout.media_mp3player);
    		
    	}
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
				
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	
		
	}

	

	/**
	 * Marks the tapped gallery item using theme resources read at fixed style indices and resets
	 * every other visible item. It then stores mediaList as the current media playlist and tells
	 * the service to play it.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		
		TypedArray typedArray = obtainStyledAttributes(R.styleable.Theme); 	
    	int theme = typedArray.getResourceId(4, 0);	
    	int resource = 0;
    	
    	int defaultTextColor = typedArray.getResourceId(0, 0);
    	
		// Only the children currently created by the gallery are restyled.
		for (int j = 0; j < parent.getChildCount(); j++) {
			TextView text = (TextView) parent.getChildAt(j).findViewById(R.id.gallery_text1);        			
    		ImageView image = (ImageView) parent.getChildAt(j).findViewById(R.id.image);	        		
    		if (parent.getChildAt(j) == view) {
    			resource = typedArray.getResourceId(11, 0);	        			
    			image.setImageResource(resource);
    			text.setTextColor(getResources().getColor(theme));
    		} else {
    			resource = typedArray.getResourceId(9, 0);
    			image.setImageResource(resource);	        			
    			text.setTextColor(getResources().getColor(defaultTextColor));
    		}         		
        }
		
		// The styled attributes are released before the database work.
		typedArray.recycle();
		PlaylistDbAdapter playlistAdapter = PlaylistDbAdapter.getInstance(this);
		// The position is passed 1-based, so tapping the third item (position 2) stores 3.
		playlistAdapter.insertCurrentPlaylist(PlaylistDbAdapter.CurrentPlaylistType.MEDIA, mediaList, position + 1);
		try {			
			// Failures, including a service that is not yet bound, are only logged.
			mService.current(false);
			
		} catch (Exception e) {
			Log.e("error", "fehler", e);
			
		}

	}
	
	/**
	 * The only message kind handled by mHandler.
	 */
	private static final int SHOW_PROGRESS = 1;

    
}
