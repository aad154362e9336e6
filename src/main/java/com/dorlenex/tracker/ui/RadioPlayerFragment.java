/*
 * Plays an internet radio stream through a bound background service and shows a running duration
 * plus a station and title line that refresh once a second. onCreateView starts and binds the
 * service, records the call time and posts SHOW_ELEMENTS, and mHandler then calls
 * updateViewElements every second until stopUpdate is set. When the service connects soon after a
 * fresh start, any current playback is stopped off the main thread and started again. mService,
 * persistDuration, newStart and stopUpdate are shared by the callbacks, the handler loop and the
 * worker thread. stopPlayer stops and unbinds the service, marks playback stopped in the timestamp
 * store and returns to the home screen.
 */
package com.dorlenex.tracker.ui;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.StrictMode;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.dorlenex.tracker.R;
import com.dorlenex.tracker.entities.RadioMessage;
import com.dorlenex.tracker.entities.SimpleTrackerStatistik;
import com.dorlenex.tracker.fm.FMCorruptStream;
import com.dorlenex.tracker.fm.db.FmDbAdapter;
import com.dorlenex.tracker.fm.db.StationDbSync;
import com.dorlenex.tracker.fm.db.TimestampDbAdapter;
import com.dorlenex.tracker.fm.entities.Duration;
import com.dorlenex.tracker.fm.entities.FMStation;
import com.dorlenex.tracker.fm.entities.Timestamp;
import com.dorlenex.tracker.helper.Helper;
import com.dorlenex.tracker.helper.TimestampHelper;
import com.dorlenex.tracker.media.IInternetRadioService;
import com.dorlenex.tracker.media.db.InternetRadioDbAdapter;
import com.dorlenex.tracker.media.db.PlaylistDbAdapter;
import com.dorlenex.tracker.media.entities.ScrollTextView;
import com.dorlenex.tracker.preferences.ObvizoPreferences;
import com.dorlenex.tracker.preferences.RadioFile;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.Formatter;
import java.util.List;
import java.util.Locale;

public class RadioPlayerFragment extends SherlockFragment {

	private final static int ACTIVITY_START = 1;
	/**
	 * mHandler's switch acts only on SHOW_ELEMENTS; any other what value goes to the default
	 * Handler behaviour.
	 */
	private final static int SHOW_ELEMENTS = 2;
	private final static int RELEASE_NOTES = 4;
	/**
	 * stringForTime clears this builder before each format call, so every call returns only its
	 * own text.
	 */
	private StringBuilder mFormatBuilder;
	private Formatter mFormatter;
	/**
	 * Holds what the display shows. null means the "Please wait ...." text is shown; setDuration
	 * rebuilds it on every tick and stopPlayer clears it.
	 */
	private Duration persistDuration;

	/**
	 * Once true, updateViewElements does nothing and the handler no longer reposts SHOW_ELEMENTS.
	 */
	private boolean stopUpdate = false;

	// Service stuff
	private IInternetRadioService mService = null;
	private Intent service;
	/**
	 * Set in onCreateView just before binding; onServiceConnected restarts playback only if it
	 * runs within 5000 ms of this time.
	 */
	private static long serviceCallTime = 0L;

	private String radioUrl;

	private TextView textDuration;
	private ScrollTextView textTitle;
	/**
	 * Set to INTERRUPTED when the service reports a corrupt stream.
	 */
	private PlayerState playerState = PlayerState.INITIAL;
	private ProgressDialog pd;
	private HomeActivity activity;

	private ProgressBar mProgress;
	private boolean mDragging;
	/**
	 * Counts rebinds after a DeadObjectException. Because the post-increment check compares 0, 1,
	 * 2 and 3 with 4, four rebinds are tried; the fifth failure stops updates.
	 */
	private int restartCounter = 0;
	/**
	 * Taken from the "newstart" argument with true as default. stopPlayer clears it and a rebind
	 * sets it again.
	 */
	private boolean newStart = true;

	private List<FMStation> stationlist;

	private ImageButton buttonSave;
	private ImageButton buttonStop;

	private ObvizoPreferences pref;

	/**
	 * Stores the flag under "newstart", which onCreateView reads back; getArguments must not be
	 * null there, so instances should come from here.
	 */
	public static RadioPlayerFragment newInstance(boolean newStart) {
		RadioPlayerFragment f = new RadioPlayerFragment();

		Bundle args = new Bundle();
		args.putBoolean("newstart", newStart);
		f.setArguments(args);

		return f;
	}

	/**
	 * Connection callbacks for the radio service; mService stays null until onServiceConnected
	 * runs.
	 */
	private ServiceConnection mConnection = new ServiceConnection() {

		public void onServiceConnected(ComponentName className, IBinder service) {
			try {

				// Get the instance of the service
				mService = IInternetRadioService.Stub.asInterface(service);

				activity.getIntent().putExtra("playernewstart", false);

				// Restart playback if the service was just requested for a new start
				if (newStart
						&& (Calendar.getInstance().getTimeInMillis() - serviceCallTime < 5000)) {
					textDuration.setText("");
					textTitle.setText("");

					persistDuration = new Duration();
					persistDuration.setName("");
					persistDuration.setTitle("");

					// The stop flags and a zero retry count are persisted before the 3 s and 2 s
					// waits, and only fmstop is cleared again before start; mediastop stays true
					// when start is called. The waits and the start run off the main thread, and a
					// Stop pressed meanwhile (newStart cleared) cancels the start.
					final TimestampDbAdapter db = TimestampDbAdapter
							.getInstance(activity);
					final Timestamp timestamp = db.getTimestamp();
					timestamp.setFmstop(true);
					timestamp.setMediastop(true);
					timestamp.setFfmpegRetry(0);

					db.persistTimestamp(timestamp);

					// The sleeps run here so the main thread is not blocked; stop is sent only if
					// the service still reports playing after 3 s.
					new Thread() {
						public void run() {
							try {
								Thread.sleep(3000);
								if (mService != null && mService.isPlaying()) {
									mService.stop();
									Thread.sleep(2000);
								}
							} catch (Exception e) {
								Log.e("error", "Fehler", e);
							}

							if (newStart) {
								timestamp.setFmstop(false);
								db.persistTimestamp(timestamp);
								try {
									// Starts with the preference cache directory and size limit; a
									// failure here is swallowed, so only the cleared fmstop flag
									// remains.
									mService.start(pref.getCacheDir(),
											pref.getMaxCacheSizeInMB(), false);
								} catch (Exception e) {
								}
							}
						}
					}.start();
				} else if (mService != null) {
					mService.isPlaying();
				}
			} catch (Exception e) {
			}
		}

		// With mService null, the service branches in setDuration and updateViewElements are
		// skipped, and stopPlayer's stop call throws and is treated as not bound.
		public void onServiceDisconnected(ComponentName className) {
			mService = null;
		}
	};

	@SuppressLint("NewApi")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// StrictMode.ThreadPolicy needs API 9 or higher; permitting all lets the per-second
		// database and service calls run on the main thread.
		if (Build.VERSION.SDK_INT > 8) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
					.permitAll().build();
			StrictMode.setThreadPolicy(policy);

		}
		

		pref = ObvizoPreferences.getInstance(getActivity());
		
		
		activity = (HomeActivity) getActivity();

		View v = inflater.inflate(R.layout.fragment_radioplayer, container,
				false);

		newStart = getArguments().getBoolean("newstart", true);

		
		pref.getTexte();


		mFormatBuilder = new StringBuilder();
		mFormatter = new Formatter(mFormatBuilder, Locale.getDefault());

		textDuration = (TextView) v.findViewById(R.id.text_duration);
		textTitle = (ScrollTextView) v.findViewById(R.id.text_title);
		// A tap searches for the persisted title or, failing that, the shown text. Titles of three
		// characters or fewer are ignored, and "Foo Bar" is encoded as "Foo+Bar"; if encoding
		// throws, the raw title is used.
		textTitle.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {

				String title = null;

				if (persistDuration != null
						&& persistDuration.getTitle() != null
						&& persistDuration.getTitle().length() > 0) {
					title = persistDuration.getTitle();
				} else {
					title = textTitle.getText().toString();
				}

				if (title != null && title.length() > 3) {
					try {
						title = URLEncoder.encode(title, "UTF-8");
					} catch (UnsupportedEncodingException e) {
					}
					startActivity(new Intent(Intent.ACTION_VIEW, Uri
							.parse("http://www.google.de/search?q=" + title)));
				}
			}
		});
		// A long press shows the system volume panel for the music stream without changing the
		// level.
		textTitle.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				AudioManager audio = (AudioManager) activity
						.getSystemService(Context.AUDIO_SERVICE);
				audio.adjustStreamVolume(AudioManager.STREAM_MUSIC,
						AudioManager.ADJUST_SAME,
						AudioManager.FLAG_SHOW_UI);

				return true;
			}
		});
		// This local shadows the field but finds the same view id, so the listener is attached to
		// the view the updates write to.
		TextView textDuration = (TextView) v.findViewById(R.id.text_duration);
		// Tapping the duration or the title area acts as pressing Stop.
		textDuration.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				buttonStop.performClick();
			}
		});

		View layoutTitle = v.findViewById(R.id.layoutTitle);
		layoutTitle.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				buttonStop.performClick();
			}
		});

		buttonSave = (ImageButton) v.findViewById(R.id.buttonSave);
		buttonStop = (ImageButton) v.findViewById(R.id.buttonStop);

		// Clears the notification, then stopPlayer, which pops this fragment, then runs a station
		// sync.
		buttonStop.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				Helper.clearNotification(activity);

				stopPlayer();

				StationDbSync dbSync = new StationDbSync(activity, false);
				dbSync.performDbSync();

			}
		});

		// The station name comes from the playlist URL and the title from the service. Both stay
		// null if no service is bound or a call throws, and RadioFile then receives null extras.
		buttonSave.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				InternetRadioDbAdapter dbAdapter = InternetRadioDbAdapter
						.getInstance(activity);
				String title = null;
				String stationname = null;
				if (mService != null) {
					try {
						stationname = dbAdapter
								.getInternetRadioName(getPlaylistUrl());
						title = mService.getTitle();
					} catch (Exception e) {
					}
				}

				Intent i = new Intent(activity, RadioFile.class);

				i.putExtra("stationname", stationname);
				i.putExtra("title", title);
				startActivity(i);

			}
		});

		// The bar starts full at 1000 of 1000. Only a SeekBar gets the listener, so a plain
		// ProgressBar cannot seek.
		mProgress = (ProgressBar) v.findViewById(R.id.progress_bar);
		if (mProgress != null) {
			if (mProgress instanceof SeekBar) {
				SeekBar seeker = (SeekBar) mProgress;
				seeker.setOnSeekBarChangeListener(mSeekListener);
			}
			mProgress.setMax(1000);

			mProgress.setProgress(1000);
		}

		textTitle.startScroll();
		PlaylistDbAdapter playlistAdapter = PlaylistDbAdapter
				.getInstance(activity);
		radioUrl = playlistAdapter.getCurrentRadioUrl();

		serviceCallTime = Calendar.getInstance().getTimeInMillis();
		service = new Intent();
		service.setAction("com.dorlenex.tracker.media.INTERNET_RADIO_SERVICE");
		service.setPackage(activity.getPackageName());
		// Starting as well as binding keeps the service running after onDestroyView unbinds; only
		// the stopService calls end it.
		activity.startService(service);
		activity.bindService(service, mConnection, Context.BIND_AUTO_CREATE);

		// The first update runs at once, and the handler then repeats it every second.
		mHandler.sendEmptyMessage(SHOW_ELEMENTS);

		return v;

	}

	@Override
	public void onDestroyView() {
		// Removing pending updates keeps the loop from writing to views that are gone.
		mHandler.removeMessages(SHOW_ELEMENTS);
		// onCreateView binds again; Stop or a corrupt stream may have unbound already.
		try {
			activity.unbindService(mConnection);
		} catch (Exception e) {
		}
		super.onDestroyView();
	}

	private void updateViewElements() {
		if (stopUpdate == false) {
			try {
				// Stream is corrupt: stop the service and show the corrupt
				// stream screen
				if (mService != null && mService.isCorruptStream()
						&& !mService.isLinkCheck()) {
					playerState = PlayerState.INTERRUPTED;

					mService.stop();
					activity.unbindService(mConnection);
			    	activity.stopService(service);
					service = null;

					stopUpdate = true;

			    	FmDbAdapter fmAdapter = FmDbAdapter.getInstance(activity);
			    	FMStation station = fmAdapter.getFMStation(getPlaylistUrl());
			    	
					Intent i = new Intent(activity, FMCorruptStream.class);
					i.putExtra("streamname", station.getName());
					i.putExtra("stationid", station.getId());
					startActivity(i);
				}

				setDuration();

				if (persistDuration != null) {

					// A value of 1300000000000 or more leaves the previous duration text in place.
					if (persistDuration.getDuration() < 1300000000000L) {
						String timeString = stringForTime(persistDuration
								.getDuration());
						textDuration.setText(timeString);
					}

					// The title is appended only when it is not empty; for example, name "Radio X"
					// and title "Song" show "Radio X: Song".
					String title = "";

					if (persistDuration.getTitle() != null
							&& persistDuration.getTitle().length() > 0)
						title = ": " + persistDuration.getTitle();

					textTitle
							.setText(persistDuration.getName() + title);
				} else {
					textDuration.setText("");
					textTitle.setText("Please wait ....");
				}
			} catch (DeadObjectException e) {
				try {
					mService.stop();
				} catch (Exception ew) {
				}
				try {
					activity.unbindService(mConnection);
					activity.stopService(service);
				} catch (Exception ew) {
				}
				System.gc();
				if (restartCounter++ < 4) {
					activity.bindService(service, mConnection,
							Context.BIND_AUTO_CREATE);
					activity.startService(service);
					newStart = true;
					// Restarts the update loop if it had been halted.
					if (stopUpdate == true) {
						stopUpdate = false;
						mHandler.sendEmptyMessage(SHOW_ELEMENTS);
					}
				} else {
					stopUpdate = true;
				}
			} catch (Exception e) {
				Log.e("error", "Fehler bei update view", e);
				stopUpdate = true;
			}
		}

	}

	/**
	 * Uses the service's playlist URL and falls back to the current database radio URL when the
	 * service is null, throws, or returns null or an empty string.
	 */
	private String getPlaylistUrl() {
		String urlString = "";
		try {
			urlString = mService.getPlaylistUrl();
			if (urlString == null) {
				urlString = "";
			}
		} catch (Exception e) {
			urlString = "";
		}

		if ("".equals(urlString)) {
			PlaylistDbAdapter pldb = PlaylistDbAdapter.getInstance(activity);
			urlString = pldb.getCurrentRadioUrl();
		}
		return urlString;
	}

	/**
	 * Picks one of four cases, in order, to refresh persistDuration from the service, the clock or
	 * the stored timestamp.
	 */
	private void setDuration() {

		try {
			Calendar rightnow = Calendar.getInstance();
			// if duration is set then
			if (mService != null && mService.getCurrentPosition() > 0) {
				persistDuration = new Duration();
				persistDuration.setLastupdate(rightnow);

				FmDbAdapter dbAdapter = new FmDbAdapter();
				dbAdapter.open(activity);
				FMStation station = dbAdapter
						.getFMStation(mService.getPlaylistUrl());
				dbAdapter.close();

				persistDuration.setName(station.getName());
				persistDuration.setDuration(mService.getCurrentPosition());
				persistDuration.setUrl(mService.getPlaylistUrl());
				persistDuration.setTitle(mService.getTitle());

			} else if (mService != null && mService.getCurrentPosition() < 1
					&& persistDuration != null) {
				String playlistUrl = mService.getPlaylistUrl();
				FmDbAdapter dbAdapter = new FmDbAdapter();
				dbAdapter.open(activity);
				FMStation station = dbAdapter.getFMStation(playlistUrl);
				dbAdapter.close();

				String name = station.getName();

				if (name != null && name.length() > 0) {
					name += ":";
				}

				persistDuration.setName(name + "  buffering...");
				persistDuration.setTitle(mService.getTitle());
			} else if (persistDuration != null
					&& persistDuration.getDuration() != 0) {
				if (persistDuration != null
						&& persistDuration.getDuration() > 0) {
					// duration runs since the last update
					long aktDuration = rightnow.getTimeInMillis()
							- persistDuration.getLastupdate()
									.getTimeInMillis();
					persistDuration.setDuration(persistDuration.getDuration()
							+ aktDuration);
					persistDuration.setLastupdate(rightnow);
				}
			} else {
				// Otherwise the duration is loaded from the stored timestamp and named by its URL;
				// a null result keeps the wait text.
				persistDuration = TimestampHelper.getFMDuration(activity);
				if (persistDuration != null) {
					FmDbAdapter dbAdapter = new FmDbAdapter();
					dbAdapter.open(activity);
					FMStation station = dbAdapter.getFMStation(persistDuration
							.getUrl());
					dbAdapter.close();

					persistDuration.setName(station.getName());
				}

			}
		} catch (DeadObjectException e) {

		} catch (Exception e) {

		}
	}

	/**
	 * For example, 3725000 ms is 3725 s and gives "1:02:05", while 125000 ms gives "02:05".
	 */
	private String stringForTime(long timeMs) {
		long totalSeconds = timeMs / 1000;

		int seconds = (int) totalSeconds % 60;
		int minutes = (int) (totalSeconds / 60) % 60;
		int hours = (int) totalSeconds / 3600;

		mFormatBuilder.setLength(0);
		return hours > 0 ? mFormatter.format("%d:%02d:%02d", hours, minutes,
				seconds).toString() : mFormatter.format("%02d:%02d", minutes,
				seconds).toString();
	}

	/**
	 * Runs on the thread that created the fragment and drives the one-second refresh loop.
	 */
	private Handler mHandler = new Handler() {

		public void handleMessage(Message msg) {
			switch (msg.what) {

			case SHOW_ELEMENTS:

				updateViewElements();

				if (stopUpdate == false) {
					mHandler.sendMessageDelayed(mHandler
							.obtainMessage(SHOW_ELEMENTS), 1000);
				}
				break;

			default:
				super.handleMessage(msg);
				break;

			}

		}
	};

	/**
	 * Only user drags set mDragging. On release, the TSHIFT statistic is counted, and the billing
	 * screen opens if the sync preference is not allowed; otherwise the 0 to 1000 progress is sent
	 * to the service.
	 */
	private SeekBar.OnSeekBarChangeListener mSeekListener = new SeekBar.OnSeekBarChangeListener() {

		long duration;

		public void onStartTrackingTouch(SeekBar bar) {
		}

		public void onProgressChanged(SeekBar bar, int progress,
				boolean fromtouch) {
			if (fromtouch) {
				mDragging = true;
			}
		}

		public void onStopTrackingTouch(SeekBar bar) {
			try {

				if (mDragging) {

					Helper.incrStatistik(activity, SimpleTrackerStatistik.TSHIFT);

					if (!ObvizoPreferences.getInstance(activity)
							.getSyncPreference().isAllowed(activity)) {
						Intent i = new Intent(activity,
								Helper.getBillingClass(activity));
						startActivity(i);

					} else {

						mService.setProgress(bar.getProgress());
					}
				}
			} catch (Exception ex) {
				Log.e("error", "Fehler", ex);
			}
			mDragging = false;
		}
	};

	public void stopPlayer() {
		newStart = false;

		stopUpdate = true;

		// isbound turns false when stop or unbind throws, and the call then waits 3 s on the
		// caller's thread, which is the main thread when Stop is pressed.
		boolean isbound = true;

		try {
			mService.stop();

		} catch (Exception e) {
			isbound = false;
		}

		try {
			activity.unbindService(mConnection);
			activity.stopService(service);
		} catch (Exception e) {
			isbound = false;
		}

		// mark playback as stopped
		TimestampDbAdapter db = TimestampDbAdapter.getInstance(activity);
		Timestamp timestamp = db.getTimestamp();
		timestamp.setMediastop(true);
		timestamp.setFmstop(true);
		db.persistTimestamp(timestamp);

		if (!isbound) {
			try {
				Thread.sleep(3000);

			} catch (InterruptedException e) {

			}
		}

		persistDuration = null;
		
		// Pops this fragment first, then asks the activity to show the home screen.
		getActivity().getSupportFragmentManager().popBackStack();
		activity.getHandler().sendEmptyMessage(RadioMessage.SHOW_HOME.ordinal());

	}

	private enum PlayerState {
		INITIAL, RUNNING, INTERRUPTED
	}


	/**
	 * Sets the service handle directly; a later onServiceConnected replaces it.
	 */
	public void setService(IInternetRadioService mService) {
		this.mService = mService;
		
	}

}
