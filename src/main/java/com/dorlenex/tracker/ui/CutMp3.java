/*
 * Lets the user mark a start and end position in the track that PlayerService is playing, then
 * cuts the file to that range. onCreate loads the current playlist, sets up the 0–1000 seek bar
 * and wires the buttons. It also binds and starts the service and schedules the first progress
 * tick. When the connection arrives, the service is stopped and pointed at the current track, and
 * its duration becomes the default end. From then on a one-second Handler loop refreshes position
 * and play state. The cut button checks permission and range and asks for confirmation. It then
 * keeps the original file as *_old, writes the cut part under the original name, rescans the
 * folder and returns to HomeActivity.
 */
package com.dorlenex.tracker.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.StrictMode;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import com.obvizo.library.i18n.T;
import com.dorlenex.tracker.R;
import com.dorlenex.tracker.entities.SimpleTrackerStatistik;
import com.dorlenex.tracker.fm.db.TimestampDbAdapter;
import com.dorlenex.tracker.fm.entities.Timestamp;
import com.dorlenex.tracker.helper.Helper;
import com.dorlenex.tracker.media.IPlayerService;
import com.dorlenex.tracker.media.PlayerService;
import com.dorlenex.tracker.media.db.FolderDbAdapter;
import com.dorlenex.tracker.media.db.MediaDbAdapter;
import com.dorlenex.tracker.media.db.PlaylistDbAdapter;
import com.dorlenex.tracker.media.entities.Folder;
import com.dorlenex.tracker.media.entities.Media;
import com.dorlenex.tracker.media.entities.ScrollTextView;
import com.dorlenex.tracker.mp3fenge.Mp3Fenge;
import com.dorlenex.tracker.preferences.ObvizoPreferences;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Formatter;
import java.util.List;
import java.util.Locale;

public class CutMp3 extends Activity {

	private IPlayerService mService = null;
	private ProgressBar mProgress;
	private TextView textDuration;
	/**
	 * Track length in ms, 120000 until the service reports the real value; setProgress and the
	 * seek listener overwrite it on every use.
	 */
	int duration = 120000;
	/**
	 * Creation time in ms; the progress loop keeps running for the first 60 s after it even while
	 * the player reports stopped.
	 */
	private long starttime = 0;
	/**
	 * Set in onCreate so that onServiceConnected does the stop-and-load setup.
	 */
	private boolean newStart = false;
	private boolean isInterrupted = false;
	private ScrollTextView textTitle;
	private boolean showPauseButton = false;
	private List<Media> mediaList = new ArrayList<Media>();
	private String currentUrl;
	private ObvizoPreferences pref;
	private ImageButton buttonPlay;
	private ImageButton buttonForward;
	private ImageButton buttonRewind;
	private Button buttonStart;
	private Button buttonEnd;
	/**
	 * Cut bounds in milliseconds of playback position; the cut only runs while cutStart < cutEnd.
	 */
	int cutStart;
	int cutEnd;
	private static final int START_ACTIVITY = 0;
	private static final int SHOW_PROGRESS = 1;
	private Intent service;
	private boolean mDragging;
	/**
	 * Shared by stringForTime, which empties the builder before each format because Formatter
	 * appends to it.
	 */
	private StringBuilder mFormatBuilder;
	private Formatter mFormatter;
	
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		pref = ObvizoPreferences.getInstance(this);
		setContentView(R.layout.cut_mp3);

		// Lifts the main-thread StrictMode checks on API levels above 8, since the click handlers
		// below do database and file work on the UI thread.
		if (Build.VERSION.SDK_INT > 8) {
		    StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
		            .permitAll().build();
		    StrictMode.setThreadPolicy(policy);
		}
		if (Build.VERSION.SDK_INT > 8)
	    {
	      StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
	          .permitAll().build();
	      StrictMode.setThreadPolicy(policy);
	    }
		newStart = true;
		getIntent();

		starttime = Calendar.getInstance().getTimeInMillis();
		textDuration = (TextView) findViewById(R.id.text_duration);
		textTitle = (ScrollTextView) findViewById(R.id.text_title);
		textTitle.startScroll();
		pref.getTexte();
		PlaylistDbAdapter dbPlaylist = PlaylistDbAdapter.getInstance(this);
		mediaList = dbPlaylist.getCurrentMediaList();
		mFormatBuilder = new StringBuilder();
	    mFormatter = new Formatter(mFormatBuilder, Locale.getDefault());
		currentUrl = "";
		mProgress = (ProgressBar) findViewById(R.id.prog_bar);
		if (mProgress != null) {
			if (mProgress instanceof SeekBar) {
				SeekBar seeker = (SeekBar) mProgress;
				seeker.setOnSeekBarChangeListener(mSeekListener);
			}
			mProgress.setMax(1000);
		}
		service = new Intent(this, PlayerService.class);
		service.setAction("com.dorlenex.tracker.media.PLAYER_SERVICE");
		// Binding gives mConnection the IPlayerService. Starting the service as well keeps it
		// running after onDestroy unbinds.
		bindService(service, mConnection, Context.BIND_AUTO_CREATE);
		startService(service);
		setButtons();
		// First progress tick after one second; handleMessage reschedules the following ones.
		mHandler.sendEmptyMessageDelayed(SHOW_PROGRESS, 1000);
	}

	@Override
	protected void onDestroy() {
		// Pending ticks are dropped before unbinding so the handler stops touching the service and
		// views of a destroyed activity.
		mHandler.removeMessages(SHOW_PROGRESS);
		unbindService(mConnection);
		super.onDestroy();
	}

	private View.OnClickListener mBindListener = new View.OnClickListener() {
		public void onClick(View v) {
			bindService(new Intent(IPlayerService.class.getName()), mConnection,
					Context.BIND_AUTO_CREATE);
		}
	};

	private ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			// Runs on the main thread after onCreate, so buttonEnd from setButtons is already set
			// here.
			mService = IPlayerService.Stub.asInterface(service);
			if (newStart) {
				try {
					TimestampDbAdapter db = TimestampDbAdapter.getInstance(CutMp3.this);
					Timestamp timestamp = db.getTimestamp();
					// The timestamp is persisted with fmstop set before the service is stopped,
					// and mediastop is cleared only afterwards. A failing stop() is ignored so
					// that loading the current track still happens.
					timestamp.setFmstop(true);
					db.persistTimestamp(timestamp);
					try {
						mService.stop();
					} catch (Exception e) {
					}
					timestamp.setMediastop(false);
					db.persistTimestamp(timestamp);
					mService.current(true);
					duration = mService.getDuration();
					cutStart = 0;
					// The default cut range is the whole track, and the End label shows its
					// length.
					cutEnd = duration;
					buttonEnd.setText("End: " + stringForTime(duration));
				} catch (Exception e) {
					try {
						Log.e("error", "Fehler", e);
						mService.stopPlayer();
					} catch (Exception e2) {
						Log.e("error", "", e2);
					}
					Log.e("error", "", e);
				}
			}
		}
		public void onServiceDisconnected(ComponentName className) {
			// Called when the connection with the service has been
			// unexpectedly lost.
			mService = null;
		}
	};

	private OnSeekBarChangeListener mSeekListener = new OnSeekBarChangeListener() {
		public void onStartTrackingTouch(SeekBar bar) {
			try {
				duration = mService.getDuration();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// Only user drags seek. The target is duration * progress / 1000, done in BigInteger so
		// long tracks do not overflow int: 3,000,000 ms at progress 500 gives 1,500,000 ms.
		// mDragging stays true until the touch ends, which makes setProgress skip its updates.
		public void onProgressChanged(SeekBar bar, int progress, boolean fromtouch) {
			if (fromtouch) {
				mDragging = true;
				try {
					duration = mService.getDuration();
					BigInteger bi = BigInteger.valueOf(duration);
					long newposition = bi.multiply(BigInteger.valueOf(progress)).longValue() / 1000L;
					mService.seekTo((int) newposition);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		public void onStopTrackingTouch(SeekBar bar) {
			mDragging = false;
			// Once the drag ends, the bar and time text are redrawn at once instead of on the next
			// tick.
			setProgress();
		}
	};

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SHOW_PROGRESS:
				try {
					// The loop reschedules while there is no service yet, the player is not
					// stopped, or the first 60 s have not passed, and only if not interrupted.
					// Otherwise the chain ends, and only this last tick updates the view.
					if ((mService == null || !mService.isStopped()
							|| Calendar.getInstance().getTimeInMillis() - starttime <= 60000) && !isInterrupted) {
						int pos = setProgress();
						msg = obtainMessage(SHOW_PROGRESS);
						// The delay lines the next tick up with the next whole second of playback:
						// position 12345 ms waits 655 ms.
						sendMessageDelayed(msg, 1000 - (pos % 1000));
					}
				} catch (Exception e) {
					Log.e("error", "Fehler", e);
					// After an error the loop retries in one second instead of ending.
					if (!isInterrupted) sendEmptyMessageDelayed(SHOW_PROGRESS, 1000);
				}
				// Runs on every tick, including the last one that does not reschedule.
				updateViewElements();
				break;
			}
		}
	};
	
	/**
	 * Returns 0 without touching the views when there is no service or player, while dragging, or
	 * when not playing; otherwise it returns the current position in ms.
	 */
	private int setProgress() {
		int position = 0;
		try {
			if (mService == null || mService.isPlayerNull() || mDragging || isInterrupted || !mService.isPlaying()) {
				return 0;
			}
			position = mService.getCurrentPosition();
			duration = mService.getDuration();
			// Position maps onto the bar's 0–1000 range: 60000 ms of 240000 gives 250. Zero
			// duration or a position past the end leaves the bar and text as they are.
			if (mProgress != null && duration > 0 && duration >= position) {
				long pos = 1000L * position / duration;
				mProgress.setProgress((int) pos);
				String timeString = stringForTime(position) + " / " + stringForTime(duration);				
				if (textDuration != null) {
					textDuration.setText(timeString);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	    return position;
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * The title is looked up in MediaDbAdapter only when the service's URL differs from the last
	 * one seen, not on every tick. Any service error counts as not playing and shows the play
	 * icon.
	 */
	private void updateViewElements() {
		boolean isPlaying = true;
		try {
			if (mService == null || mService.isPlayerNull() || !mService.isPlaying()) {
				isPlaying = false;
			} else {
				if (!currentUrl.equals(mService.getCurrentUrl())) {
					currentUrl = mService.getCurrentUrl();
					MediaDbAdapter dbAdapter = MediaDbAdapter.getInstance(this);
					String mediaName = dbAdapter.getMediaName(currentUrl);
					textTitle.setText(mediaName);
				}
			}
		} catch (Exception e) {
			isPlaying = false;
		}
		if (isPlaying) {
			buttonPlay.setImageResource(R.drawable.button_player_pause);
		} else {
			buttonPlay.setImageResource(R.drawable.button_player_play);
		}
	}
	
	/**
	 * Shows hours only when there are any: 3725000 ms gives "1:02:05", and 65000 ms gives "01:05".
	 */
	private String stringForTime(int timeMs) {
		int totalSeconds = timeMs / 1000;
		int seconds = totalSeconds % 60;
		int minutes = (totalSeconds / 60) % 60;
		int hours = totalSeconds / 3600;
		mFormatBuilder.setLength(0);
	    return hours > 0 ? mFormatter.format("%d:%02d:%02d", 
	    		hours, minutes, seconds).toString() : mFormatter.format("%02d:%02d", 
	    		minutes, seconds).toString();
	}
	
	private void setButtons() {
		buttonPlay = (ImageButton) findViewById(R.id.buttonPlay);
		// Clears mediastop and toggles pause/play. If that fails, mediastop is set and the player
		// stopped instead.
		buttonPlay.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				try {
					TimestampDbAdapter db = TimestampDbAdapter.getInstance(CutMp3.this);
					Timestamp timestamp = db.getTimestamp();
					timestamp.setMediastop(false);
					db.persistTimestamp(timestamp);
					mService.pauseStart();
					
				} catch (Exception e) {
					try {
						TimestampDbAdapter db = TimestampDbAdapter.getInstance(CutMp3.this);
						Timestamp timestamp = db.getTimestamp();
						timestamp.setMediastop(true);
						db.persistTimestamp(timestamp);
						mService.stopPlayer();
					} catch (Exception ex) {
					}
				}
			}
		});
		buttonForward = (ImageButton) findViewById(R.id.buttonForward);
		buttonForward.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				try {
					mService.forward();
				} catch (Exception e) {
				}
			}
		});
		buttonRewind = (ImageButton) findViewById(R.id.buttonRewind);
		buttonRewind.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				try {
					mService.rewind();
				} catch (Exception e) {
				}
			}
		});
		buttonStart = (Button) findViewById(R.id.buttonStart);
		buttonStart.setText("Start: " + stringForTime(0));
		buttonStart.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				try {
					// Marks the current playback position as cut start; if the service fails the
					// start falls back to 0.
					cutStart = mService.getCurrentPosition();
					buttonStart.setText("Start: " + stringForTime(cutStart));
				}
				catch (Exception e) {
					cutStart = 0;
				}
			}
		});
		buttonEnd = (Button) findViewById(R.id.buttonEnd);
		buttonEnd.setText("End: " + stringForTime(duration));
		buttonEnd.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				try {
					// A failed read sets cutEnd to 0, so with a non-negative start the cut button
					// refuses the cut.
					cutEnd = mService.getCurrentPosition();
					buttonEnd.setText("End: " + stringForTime(cutEnd));
				}
				catch (Exception e) {
					cutEnd = 0;
				}
			}
		});
		Button buttonCancel = (Button) findViewById(R.id.buttonCancel);
		buttonCancel.setText(pref.getText(T.CANCEL));
		buttonCancel.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				try {
					// Errors from stopping are ignored so that leaving for HomeActivity always
					// happens.
					mService.stopPlayer();
				} catch (Exception e) {
				}
				Intent i = new Intent(CutMp3.this, HomeActivity.class);
				startActivity(i);
				finish();
			}
		});
		Button buttonCut = (Button) findViewById(R.id.buttonCut);
		buttonCut.setText(pref.getText(T.CUT_MP3));
		buttonCut.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				// The statistic counts every press, including presses that end at the billing
				// screen.
				Helper.incrStatistik(CutMp3.this, SimpleTrackerStatistik.CUTMP3);
				// Without sync permission the billing activity opens and no cut is attempted.
				if (!ObvizoPreferences.getInstance(CutMp3.this).getSyncPreference().isAllowed(CutMp3.this)) {
					Intent i = new Intent(
							CutMp3.this,
							Helper.getBillingClass(CutMp3.this));
					startActivity(i);
				} else {
					if (cutStart >= cutEnd) {
						// The dialog theme is set before each dialog is built, and the preference
						// theme is reset right after show().
						Helper.setDialogTheme(CutMp3.this);
						new AlertDialog.Builder(CutMp3.this)
						.setMessage(pref.getText(T.MESSAGE_CUT_ERROR))
						.setPositiveButton("OK", null)
						.show();
						pref.resetTheme();
					} else {
						Helper.setDialogTheme(CutMp3.this);
						new AlertDialog.Builder(CutMp3.this)
				    	.setIcon(R.drawable.alert_dialog_icon)
				    	.setTitle(pref.getText(T.QUESTION_CUT_MP3))
				    	.setPositiveButton(pref.getText(T.OK), new DialogInterface.OnClickListener() {
				        	public void onClick(DialogInterface dialog, int whichButton) {
				        		try {
									// Reads the URL before stopping the player, then stops it
									// before the file is renamed.
									String currentUrl = mService.getCurrentUrl();
									try {
										mService.stopPlayer();
									} catch (Exception e) {
									}
									// keep the original as *_old.<ext> and write the cut part under the original name
									String newFileName = currentUrl;
									int dot = currentUrl.lastIndexOf('.');
									// "/music/a.mp3" becomes "/music/a_old.mp3". A path without a
									// dot makes substring throw, which the outer catch only logs.
									String oldFileName = currentUrl.substring(0, dot) + "_old" + currentUrl.substring(dot);
									File oldFile = new File(currentUrl);
									// A failed rename ends here with nothing changed on disk.
									if (!oldFile.renameTo(new File(oldFileName))) {
										throw new IOException("not renamed: " + currentUrl);
									}
									// Mp3Fenge reads from the renamed original and writes the
									// cutStart..cutEnd range to the original path.
									Mp3Fenge helper = new Mp3Fenge(new File(oldFileName));
									if (!helper.generateNewMp3ByTime(new File(newFileName), cutStart, cutEnd)) {
										// nothing cut: the original goes back under its name
										new File(newFileName).delete();
										new File(oldFileName).renameTo(oldFile);
										throw new IOException("not cut: " + currentUrl);
									}
									// Updates the local media records for the radio folder, so the
									// database reflects the new file.
									FolderDbAdapter fdbAdapter = FolderDbAdapter.getInstance(CutMp3.this);
					    			Folder folder = fdbAdapter.getLocalFolder(fdbAdapter.getRadioFolderId(CutMp3.this));
					    			MediaDbAdapter mediaAdapter = MediaDbAdapter.getInstance(CutMp3.this);
					    			mediaAdapter.updateLocalMedia(folder, pref.getTexte());
									Helper.showMessage(CutMp3.this, "cut mp3");
									Intent i = new Intent(CutMp3.this, HomeActivity.class);
									// The cut file has the original's path, so HomeActivity is
									// handed the same URL that was playing.
									i.putExtra("mediaurl", currentUrl);
									startActivity(i);
									finish();
								} catch (Exception e) {
									Log.e("error", "Fehler", e);
								}
				        	}
				    	})
				    	.setNegativeButton(pref.getText(T.CANCEL), new DialogInterface.OnClickListener() {
				        	public void onClick(DialogInterface dialog, int whichButton) {
				        	}
				    	})
				    	.show();
				    	pref.resetTheme();
					}
				}
			}
		});
		try {
			textTitle.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					String title = textTitle.getText().toString();
					// Titles longer than three characters are URL-encoded and opened as a web
					// search. URLEncoder leaves "." unencoded, so ".mp3" still matches the replace
					// after encoding.
					if (title != null && title.length() > 3) {
						try {
							title = URLEncoder.encode(title, "UTF-8");
						} catch (UnsupportedEncodingException e) {
						}
						startActivity(new Intent(
						"android.intent.action.VIEW",
						Uri.parse("http://www.google.de/search?q=" + title.replace(".mp3", ""))));
					}
				}
			});
		} catch (Exception e) {
		}
	}
}
