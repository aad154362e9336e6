/*
 * Runs a media playback screen that binds to PlayerService and mirrors its state in a seek bar, an
 * elapsed and total time text, a scrolling title and a play or pause icon. onCreateView reads the
 * "newstart" argument, binds and starts the service, wires the buttons and posts the first
 * SHOW_PROGRESS message. The handler then re-posts itself about once a second and calls
 * setProgress and updateViewElements on each tick. Button actions write whether media playback is
 * stopped into the persisted Timestamp before they call the service. All service calls go through
 * mService, which is null until onServiceConnected runs and again after a disconnect.
 */
package com.dorlenex.tracker.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.os.StrictMode;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.obvizo.library.i18n.T;
import com.dorlenex.tracker.R;
import com.dorlenex.tracker.entities.RadioMessage;
import com.dorlenex.tracker.fm.db.TimestampDbAdapter;
import com.dorlenex.tracker.fm.entities.Timestamp;
import com.dorlenex.tracker.helper.Helper;
import com.dorlenex.tracker.media.IPlayerService;
import com.dorlenex.tracker.media.PlayerService;
import com.dorlenex.tracker.media.db.MediaDbAdapter;
import com.dorlenex.tracker.media.db.PlaylistDbAdapter;
import com.dorlenex.tracker.media.db.PlaylistDbAdapter.CurrentPlaylistType;
import com.dorlenex.tracker.media.entities.Media;
import com.dorlenex.tracker.media.entities.ScrollTextView;
import com.dorlenex.tracker.preferences.ObvizoPreferences;
import com.dorlenex.tracker.radio.player.adapter.MenuListAdapter;
import com.dorlenex.tracker.radio.player.adapter.MenuListEntry;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Formatter;
import java.util.List;
import java.util.Locale;

public class MediaPlayerFragment extends SherlockFragment {

	private static final int START_ACTIVITY = 0;
	/**
	 * The only message the handler acts on. onCreateView posts it first, and after that the
	 * handler posts it again itself.
	 */
	private static final int SHOW_PROGRESS = 1;

	private HomeActivity activity;
	private Intent service;

	private IPlayerService mService = null;
	/**
	 * Set in onCreateView. For the first 60000 ms after that, the handler keeps ticking even when
	 * the service reports that it is stopped.
	 */
	private long starttime = 0;
	/**
	 * Read from the "newstart" argument. When it is true and the connection arrives quickly,
	 * onServiceConnected resets playback.
	 */
	private boolean newStart = false;
	/**
	 * Set by the stop and delete actions. Once it is true, the handler stops re-posting ticks and
	 * setProgress returns 0.
	 */
	private boolean isInterrupted = false;
	private boolean showPauseButton = false;
	/**
	 * Static, so it is shared by every instance. It holds the time of the bind in onCreateView,
	 * and onServiceConnected measures against it.
	 */
	private static long serviceCallTime = 0;

	private List<Media> mediaList = new ArrayList<Media>();

	private TextView textDuration;
	private ScrollTextView textTitle;

	/**
	 * Writes into mFormatBuilder. stringForTime truncates the builder before each format, so
	 * earlier output is not appended to.
	 */
	private Formatter mFormatter;
	private StringBuilder mFormatBuilder;
	/**
	 * True while the user drags the seek bar, so setProgress leaves the bar alone and does not
	 * pull it back to the playing position.
	 */
	private boolean mDragging;

	/**
	 * The URL whose title is shown now. It starts as "" so that the first playing tick loads the
	 * title.
	 */
	private String currentUrl;
	private ProgressBar mProgress;
	private ImageButton buttonPlay;
	private ImageButton buttonStop;

	private ObvizoPreferences pref;

	/**
	 * Stores the flag in the arguments bundle, so it survives when the system recreates the
	 * fragment. onCreateView reads it with a default of true.
	 */
	public static MediaPlayerFragment newInstance(boolean newStart) {
		MediaPlayerFragment f = new MediaPlayerFragment();

		Bundle args = new Bundle();
		args.putBoolean("newstart", newStart);
		f.setArguments(args);

		return f;
	}

	@SuppressLint("NewApi")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// StrictMode exists from API 9 on. The permit-all thread policy lets the database queries
		// and blocking service calls below run on the main thread without StrictMode penalties.
		if (Build.VERSION.SDK_INT > 8) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}

		pref = ObvizoPreferences.getInstance(getActivity());

		activity = (HomeActivity) getActivity();

		final View v = inflater.inflate(R.layout.fragment_mediaplayer, container, false);

		newStart = getArguments().getBoolean("newstart", true);

		@SuppressWarnings("unused")
		Intent intent = activity.getIntent();

		// Start of the 60-second window in which the handler keeps ticking.
		starttime = Calendar.getInstance().getTimeInMillis();

		textDuration = (TextView) v.findViewById(R.id.text_duration);
		textTitle = (ScrollTextView) v.findViewById(R.id.text_title);
		textTitle.startScroll();

		pref.getTexte();
		PlaylistDbAdapter dbPlaylist = PlaylistDbAdapter.getInstance(activity);
		mediaList = dbPlaylist.getCurrentMediaList();

		mFormatBuilder = new StringBuilder();
		mFormatter = new Formatter(mFormatBuilder, Locale.getDefault());

		currentUrl = "";

		mProgress = (ProgressBar) v.findViewById(R.id.progress_bar);
		if (mProgress != null) {
			if (mProgress instanceof SeekBar) {
				SeekBar seeker = (SeekBar) mProgress;
				seeker.setOnSeekBarChangeListener(mSeekListener);
			}
			// The bar runs from 0 to 1000, so its progress is per mille of the duration. The seek
			// listener and setProgress both scale with this 1000.
			mProgress.setMax(1000);

		}

		// Recorded just before binding, so onServiceConnected can tell a prompt first connection
		// from a later reconnect.
		serviceCallTime = Calendar.getInstance().getTimeInMillis();
		service = new Intent(activity, PlayerService.class);
		service.setAction("com.dorlenex.tracker.media.PLAYER_SERVICE");
		// Binding supplies the binder for calls. Starting the service as well keeps it running
		// after onDestroyView unbinds.
		activity.bindService(service, mConnection, Context.BIND_AUTO_CREATE);
		activity.startService(service);

		setButtons(v);

		// The first tick comes after one second; the handler schedules every later tick.
		mHandler.sendEmptyMessageDelayed(SHOW_PROGRESS, 1000);

		return v;

	}

	@Override
	public void onDestroyView() {
		// Pending ticks are dropped before unbinding, so the handler stops touching this view
		// after it is destroyed.
		mHandler.removeMessages(SHOW_PROGRESS);
		activity.unbindService(mConnection);
		super.onDestroyView();
	}

	private OnClickListener mBindListener = new OnClickListener() {
		public void onClick(View v) {
			activity.bindService((new Intent(IPlayerService.class.getName())), mConnection, Context.BIND_AUTO_CREATE);
		}
	};

	private ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			mService = IPlayerService.Stub.asInterface(service);
			// This branch runs only on a fresh start, and only if the connection arrives within
			// 2000 ms of the bind. A connection 500 ms after the bind runs it, and one 3000 ms
			// after skips it. It marks FM as stopped, stops current playback, clears the media
			// stop flag and calls current(false).
			if (newStart && Calendar.getInstance().getTimeInMillis() - serviceCallTime < 2000) {
				try {
					TimestampDbAdapter db = TimestampDbAdapter.getInstance(activity);
					Timestamp timestamp = db.getTimestamp();
					timestamp.setFmstop(true);
					db.persistTimestamp(timestamp);
					// A separate try, so a failing stop does not skip the flag reset and the
					// current(false) call.
					try {
						mService.stop();
					} catch (Exception e) {

					}
					timestamp.setMediastop(false);
					db.persistTimestamp(timestamp);
					mService.current(false);

				} catch (Exception e) {
					// If the database or current(false) fails, the error is logged and the player
					// is stopped.
					try {
						Log.e("error", "Fehler", e);

						mService.stopPlayer();
					} catch (Exception e2) {

					}
				}

			}
		}

		public void onServiceDisconnected(ComponentName className) {
			mService = null;
		}
	};

	private OnSeekBarChangeListener mSeekListener = new SeekBar.OnSeekBarChangeListener() {
		// Cached when a touch starts, and fetched again on each touch movement.
		long duration;

		public void onStartTrackingTouch(SeekBar bar) {
			try {
				if (mService != null) {
					duration = mService.getDuration();
				}
			} catch (Exception e) {

			}
		}

		public void onProgressChanged(SeekBar bar, int progress, boolean fromtouch) {
			// Only user drags seek. Calls from setProgress have fromtouch false, so refreshing the
			// bar never seeks.
			if (fromtouch) {
				mDragging = true;
				try {
					if (mService != null) {
						duration = mService.getDuration();
						// Example: a duration of 240000 ms at progress 250 gives 60000 ms.
						// duration is a long, so the product cannot overflow an int.
						long newposition = duration * progress / 1000L;
						mService.seekTo((int) newposition);
					}
				} catch (Exception e) {

				}
			}

		}

		public void onStopTrackingTouch(SeekBar bar) {

			// Cleared before calling setProgress, because setProgress returns early while
			// mDragging is set.
			mDragging = false;
			setProgress();

		}
	};

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			int position;
			switch (msg.what) {

			case SHOW_PROGRESS:

				try {
					// The tick is re-posted when the service is not bound yet, is not stopped, or
					// the screen is under 60 s old. Otherwise ticking ends until something posts
					// again.
					if (mService == null || !mService.isStopped() || Calendar.getInstance().getTimeInMillis() - starttime <= 60000) {
						if (!isInterrupted) {
							position = setProgress();
							msg = obtainMessage(SHOW_PROGRESS);
							// The delay lines up with the next whole second of playback. Position
							// 12350 gives a delay of 650 ms, and a position of 0 gives 1000 ms.
							sendMessageDelayed(msg, 1000 - (position % 1000));

						}
					}
				} catch (Exception e) {
					Log.e("error", "Fehler", e);
					// After a failure, the handler retries in one second unless playback was
					// interrupted.
					if (!isInterrupted) sendEmptyMessageDelayed(SHOW_PROGRESS, 1000);
				}
				// Runs on every tick, even one that does not re-post.
				updateViewElements();

				break;

			default:
				break;
			}
		}
	};

	/**
	 * Returns the playing position in ms, or 0 when not bound, no player exists, dragging,
	 * interrupted or not playing. The bar and text change only if 0 < duration and position <=
	 * duration. Example: position 90000 of 180000 sets the bar to 500 and the text to "01:30 /
	 * 03:00".
	 */
	private int setProgress() {
		int position = 0;

		try {
				if (mService == null || mService.isPlayerNull() || mDragging || isInterrupted || !mService.isPlaying()) {
					return position;
				}

				position = mService.getCurrentPosition();
				int duration = mService.getDuration();
				if (mProgress != null) {
					if (duration > 0 && duration >= position) {
						// use long to avoid overflow
						long pos = 1000L * position / duration;
						mProgress.setProgress((int) pos);

						String timeString = stringForTime(position) + " / " + stringForTime(duration);
						if (textDuration != null) {
							textDuration.setText(timeString);
						}

					}

				}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return position;

	}

	/**
	 * When mService is null, the resulting exception is caught and treated as not playing, which
	 * shows the play icon. The title is looked up in MediaDbAdapter only when the service's URL
	 * differs from currentUrl.
	 */
	private void updateViewElements() {

		boolean isPlaying = true;
		try {
			if (mService.isPlayerNull() || !mService.isPlaying()) {
				isPlaying = false;
			} else {
				if (!currentUrl.equals(mService.getCurrentUrl())) {
					currentUrl = mService.getCurrentUrl();
					MediaDbAdapter dbAdapter = MediaDbAdapter.getInstance(activity);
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

	// -------------------------------------------------------------------------------------------------------------------------------------------------
	/**
	 * Formatiert Millisekunden in eine Zeitangabe.
	 * 
	 * @param timeMs
	 *            Millisekunden.
	 * @return Formatierte Zeitangabe.
	 */
	private String stringForTime(int timeMs) {
		// Example: 3725000 ms gives "1:02:05", and 65000 ms gives "01:05" because zero hours drops
		// the hour field.
		int totalSeconds = timeMs / 1000;

		int seconds = totalSeconds % 60;
		int minutes = (totalSeconds / 60) % 60;
		int hours = totalSeconds / 3600;

		mFormatBuilder.setLength(0);
		return hours > 0 ? mFormatter.format("%d:%02d:%02d", Integer.valueOf(hours), Integer.valueOf(minutes), Integer.valueOf(seconds)).toString() : mFormatter.format("%02d:%02d", Integer.valueOf(minutes),
				Integer.valueOf(seconds)).toString();
	}

	// -------------------------------------------------------------------------------------------------------------------------------------------------
	private void setButtons(View v) {

		buttonPlay = (ImageButton) v.findViewById(R.id.buttonPlay);
		ImageButton buttonPrev = (ImageButton) v.findViewById(R.id.buttonPrev);
		ImageButton buttonNext = (ImageButton) v.findViewById(R.id.buttonNext);
		ImageButton buttonEdit = (ImageButton) v.findViewById(R.id.buttonEdit);
		buttonStop = (ImageButton) v.findViewById(R.id.buttonStop);

		// Clears the media stop flag, then calls pauseStart. If that fails, the action instead
		// marks media as stopped and stops the player.
		buttonPlay.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				try {
					TimestampDbAdapter db = TimestampDbAdapter.getInstance(activity);
					Timestamp timestamp = db.getTimestamp();
					timestamp.setMediastop(false);
					db.persistTimestamp(timestamp);
					mService.pauseStart();

				} catch (Exception e) {
					try {
						TimestampDbAdapter db = TimestampDbAdapter.getInstance(activity);
						Timestamp timestamp = db.getTimestamp();
						timestamp.setMediastop(true);
						db.persistTimestamp(timestamp);
						mService.stopPlayer();
					} catch (Exception e2) {

					}

				}
			}
		});

		// Clears the notification, marks media as stopped and stops the service. It then leaves
		// the screen and shows home even if the service call failed.
		buttonStop.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				try {
					Helper.clearNotification(activity);
					TimestampDbAdapter db = TimestampDbAdapter.getInstance(activity);
					Timestamp timestamp = db.getTimestamp();
					timestamp.setMediastop(true);
					db.persistTimestamp(timestamp);

					mService.stop();
					// Set only after stop succeeds, so that the handler stops re-posting.
					isInterrupted = true;
				} catch (Exception e) {
					Log.e("error", "Fehler", e);
				}
				MediaPlayerFragment.this.getActivity().getSupportFragmentManager().popBackStack();
				activity.getHandler().sendEmptyMessage(RadioMessage.SHOW_HOME.ordinal());
			}
		});

		// Steps back. On failure it falls back the same way the play button does.
		buttonPrev.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				try {

					mService.prev();

				} catch (Exception e) {
					try {
						TimestampDbAdapter db = TimestampDbAdapter.getInstance(activity);
						Timestamp timestamp = db.getTimestamp();
						timestamp.setMediastop(true);
						db.persistTimestamp(timestamp);
						mService.stopPlayer();
					} catch (Exception e2) {

					}
				}
			}
		});

		// Steps forward, with the same fallback as the previous-track button.
		buttonNext.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				try {

					mService.next();

				} catch (Exception e) {
					try {
						TimestampDbAdapter db = TimestampDbAdapter.getInstance(activity);
						Timestamp timestamp = db.getTimestamp();
						timestamp.setMediastop(true);
						db.persistTimestamp(timestamp);
						mService.stopPlayer();
					} catch (Exception e2) {

					}
				}
			}
		});
		
		// A long press shows the system music volume UI; ADJUST_SAME leaves the level unchanged.
		buttonEdit.setOnLongClickListener(new OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
				audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_SAME, AudioManager.FLAG_SHOW_UI);
				return true;
			}
		});

		buttonEdit.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				MediaDbAdapter dbMediaAdapter = new MediaDbAdapter();
				dbMediaAdapter.open(activity);
				// The current playlist's entry: a rename below changes it, while the service keeps
				// the URL that it started with.
				final Media media = dbMediaAdapter.getMedia(PlaylistDbAdapter.getInstance(activity)
						.getCurrentPlaylistUrl(PlaylistDbAdapter.CurrentPlaylistPosition.CURRENT));
				dbMediaAdapter.close();

				// Show dialog
				ArrayList<MenuListEntry> menuList = new ArrayList<MenuListEntry>();
				// The order of these entries must match the switch cases 0 to 3 below.
				menuList.add(new MenuListEntry(R.drawable.blank_line, pref.getText(T.SOUND_VOLUME)));
				menuList.add(new MenuListEntry(R.drawable.blank_line, pref.getText(T.CUT_MP3)));
				menuList.add(new MenuListEntry(R.drawable.blank_line, pref.getText(T.MESSAGE_REMOVE_FROM_SDCARD)));
				menuList.add(new MenuListEntry(R.drawable.blank_line, pref.getText(T.RENAME)));

				final MenuListAdapter adapter = new MenuListAdapter(activity, menuList, true);
				pref.resetTheme();

				new AlertDialog.Builder(activity).setTitle(pref.getText(T.ACTION)).setAdapter(adapter, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {

						case 0: // Sound volume
							AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
							audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_SAME, AudioManager.FLAG_SHOW_UI);

							break;

						case 1: // Cut MP3

							// Writes a MEDIA current playlist that holds only this media's URL,
							// then opens CutMp3.
							ArrayList<String> selectedUrlList = new ArrayList<String>();
							MediaDbAdapter dbMediaAdapter = new MediaDbAdapter();
							dbMediaAdapter.open(activity);
							selectedUrlList.add(media.getUrl());
							dbMediaAdapter.close();

							PlaylistDbAdapter dbPlaylistAdapter = new PlaylistDbAdapter();
							dbPlaylistAdapter.open(activity);
							dbPlaylistAdapter.insertCurrentPlaylist(CurrentPlaylistType.MEDIA, selectedUrlList, 0);
							dbPlaylistAdapter.close();

							Intent i = new Intent(activity, CutMp3.class);
							activity.startActivity(i);

							break;

						case 2: // Delete from SDCard

							Helper.setDialogTheme(activity);

							new AlertDialog.Builder(activity)

							.setIcon(R.drawable.alert_dialog_icon).setTitle(pref.getText(T.QUESTION_ENTRY_REMOVED))

							.setPositiveButton(pref.getText(T.OK), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									MediaDbAdapter dbAdapter = new MediaDbAdapter();
									dbAdapter.open(activity);

									Helper.clearNotification(activity);

									TimestampDbAdapter db = TimestampDbAdapter.getInstance(activity);
									Timestamp timestamp = db.getTimestamp();
									timestamp.setMediastop(true);
									db.persistTimestamp(timestamp);

									// Stops playback before deleting the file. isInterrupted then
									// stops the progress ticks.
									try {
										mService.stop();
									} catch (RemoteException e) {
										Log.e("error", "Fehler", e);
									}

									dbAdapter.deleteLocalMedia(media);
									dbAdapter.close();

									isInterrupted = true;

									Helper.showMessage(activity, pref.getText(T.MESSAGE_ENTRY_REMOVED));

									activity.getHandler().sendEmptyMessage(RadioMessage.SHOW_HOME.ordinal());

								}
							})

							.setNegativeButton(pref.getText(T.CANCEL), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {

								}
							}).show();

							pref.resetTheme();

							break;

						case 3: // Rename

							final View textEntryView = LayoutInflater.from(activity).inflate(R.layout.fm_new_folder_alert, null);
							TextView title = (TextView) textEntryView.findViewById(R.id.fm_new_folder_view);
							title.setText(pref.getText(T.FILENAME));
							Helper.setDialogTheme(activity);

							new AlertDialog.Builder(activity).setTitle(pref.getText(T.MESSAGE_RENAME_FILE)).setView(textEntryView)

							.setPositiveButton(pref.getText(T.OK), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {

									EditText titleEdit = (EditText) textEntryView.findViewById(R.id.fm_new_folder_edit);
									// An empty name shows a prompt to fill the field instead of
									// renaming.
									if (titleEdit.getEditableText().toString() != null && titleEdit.getEditableText().toString().length() != 0) {
										MediaDbAdapter dbAdapter = new MediaDbAdapter();

										String oldUrl = media.getUrl();

										dbAdapter.open(activity);
										String name = titleEdit.getEditableText().toString();
										// A name without a dot takes the extension of the old URL,
										// or ".mp3" if the URL has no dot. Example: "song" with
										// the old URL "/sdcard/music/a.ogg" becomes "song.ogg".
										if (name.indexOf('.') == -1) {

											String extension;

											if (media.getUrl().lastIndexOf('.') > -1) {
												extension = media.getUrl().substring(media.getUrl().lastIndexOf('.'));
											} else {
												extension = ".mp3";
											}

											name += extension;
										}
										media.setName(name);

										String newUrl = name;

										// Keeps the directory part of the old URL.
										// "/sdcard/music/a.mp3" renamed to "b.mp3" becomes
										// "/sdcard/music/b.mp3".
										if (oldUrl.indexOf('/') > -1) {
											newUrl = oldUrl.substring(0, oldUrl.lastIndexOf('/') + 1) + name;
											media.setUrl(newUrl);
										} else {
											media.setUrl(name);
										}

										dbAdapter.updateLocalMedia(media);
										dbAdapter.close();

										PlaylistDbAdapter dbPlaylistAdapter = new PlaylistDbAdapter();
										dbPlaylistAdapter.open(activity);
										// Playlist entries are moved from the old URL to the new
										// one, so they keep pointing at this media.
										dbPlaylistAdapter.renameUrl(oldUrl, newUrl);
										dbPlaylistAdapter.close();

										textTitle.setText(name);

									} else {

										Helper.setDialogTheme(activity);
										// Fill form
										new AlertDialog.Builder(activity).setMessage(pref.getText(T.MESSAGE_FILL_TITLE_FIELD)).setPositiveButton("OK", null).show();

										pref.resetTheme();

									}

								}
							})

							.setNegativeButton(pref.getText(T.CANCEL), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
								}
							}).show();
							pref.resetTheme();

							break;
						}
					}
				}).show();

				pref.resetTheme();

			}
		});

		try {
			textTitle.setOnClickListener(new OnClickListener() {
				public void onClick(View view) {
					// Start google search after title
					String title = textTitle.getText().toString();
					// Titles of three characters or fewer are ignored. The title is URL-encoded as
					// UTF-8, and ".mp3" is stripped afterwards; this still works because URL
					// encoding leaves dots unchanged.
					if (title != null && title.length() > 3) {
						try {
							title = URLEncoder.encode(title, "UTF-8");
						} catch (UnsupportedEncodingException e) {

						}
						MediaPlayerFragment.this.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("http://www.google.de/search?q=" + title.replace(".mp3", ""))));
					}
				}
			});
			
			// A long press on the title also shows the volume UI without changing the level.
			textTitle.setOnLongClickListener(new OnLongClickListener() {

				@Override
				public boolean onLongClick(View v) {
					AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
					audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_SAME, AudioManager.FLAG_SHOW_UI);
					return true;
				}
			});
		} catch (Exception e) {

		}
	}

}
