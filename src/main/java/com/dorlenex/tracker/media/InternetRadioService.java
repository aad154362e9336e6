/*
 * Plays internet radio streams for clients bound through the IInternetRadioService binder.
 * startRadio looks up the current station, records play history, and starts a worker thread. For
 * MP3 stations the worker resolves a playlist to a stream url, downloads the stream into a cache
 * file, and after 160 kB starts a MediaPlayer fed by a local StreamProxy on that file. Other
 * formats go through a bound FFmpeg service that writes the cache file, and a loop watches that
 * file grow. The shared status field ties the worker, player thread, phone listener and polling
 * handler together; ERROR makes the worker retry, and stop or sleep flags in the persisted
 * timestamp end playback.
 */
package com.dorlenex.tracker.media;

import android.app.IntentService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.MediaPlayer;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.dorlenex.tracker.fm.db.FmDbAdapter;
import com.dorlenex.tracker.fm.db.FmPlaylistDbAdapter;
import com.dorlenex.tracker.fm.db.TimestampDbAdapter;
import com.dorlenex.tracker.fm.entities.Duration;
import com.dorlenex.tracker.fm.entities.FMStation;
import com.dorlenex.tracker.fm.entities.StreamFormat;
import com.dorlenex.tracker.fm.entities.Timestamp;
import com.dorlenex.tracker.helper.FileHelper;
import com.dorlenex.tracker.helper.Helper;
import com.dorlenex.tracker.helper.IcyClientConnManager;
import com.dorlenex.tracker.helper.StreamProxy;
import com.dorlenex.tracker.helper.TimestampHelper;
import com.dorlenex.tracker.helper.WebServer;
import com.dorlenex.tracker.json.JSONAction;
import com.dorlenex.tracker.json.JSONBaseAdapter;
import com.dorlenex.tracker.media.db.PlaylistDbAdapter;
import com.dorlenex.tracker.preferences.ObvizoPreferences;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.ProtocolException;
import java.net.ServerSocket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

import javazoom.spi.mpeg.sampled.file.tag.IcyInputStream;
import javazoom.spi.mpeg.sampled.file.tag.MP3Tag;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.json.JSONException;

/**
 * Of the player callbacks implemented here, only the completion listener is registered in this
 * class (on each new player); onPrepared and onBufferingUpdate run only if some caller registers
 * them.
 */
public class InternetRadioService extends IntentService implements android.media.MediaPlayer.OnPreparedListener,
		MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener {

	/**
	 * Message code for the polling handler; it has the same value, 1, as CHECK_PLAYER_STOPPED.
	 */
	private static final int REPORT_MSG = 1;
	private TelephonyManager telephonyManager;
	private PhoneListener phoneListener;
	/**
	 * Number of kilobytes (counted as 1000 bytes each) that must be downloaded before the player
	 * is started.
	 */
	private static final int INTIAL_KB_BUFFER = 160;
	/**
	 * playUrl is the resolved url that is downloaded or handed to FFmpeg; initUrl is the station
	 * url it comes from, and it may be replaced by a url returned with the corrupt-stream report.
	 */
	private String playUrl;
	private String initUrl;
	/**
	 * Byte limit for one cache file; reaching it ends the download with RESTART, so the worker
	 * starts a new file.
	 */
	long maxBytes;
	private String cacheDir;
	private WifiManager wm;
	private MediaPlayer mediaPlayer;
	/**
	 * startRadio sets this to true; the download loop throws with RESTART as soon as it reads
	 * false.
	 */
	private boolean isRecordingMode = false;
	/**
	 * Set by the binder's start call; when true, play history and corrupt-stream reports are not
	 * sent to the server.
	 */
	private boolean isLinkCheck = false;
	private ObvizoPreferences pref;
	/**
	 * 0 means no free port has been probed yet; getPort fills and caches it.
	 */
	private int port = 0;
	private IFFMpegService ffmpegService = null;
	private Intent ffmpegIntent = null;
	/**
	 * Bytes of the current download divided by 1000; the binder only reports it while the player
	 * is playing.
	 */
	private int totalKbRead = 0;
	/**
	 * Milliseconds, used as both the connect timeout and the socket read timeout in every HTTP
	 * request here.
	 */
	private int connectTimeout = 3500;
	/**
	 * Counts failed passes of the worker loop; startRadio resets it to 0 and it decides when to
	 * report, switch format or give up.
	 */
	private int restartCounter = 0;
	/**
	 * Player position seen at the previous buffering update, compared to detect a stalled player.
	 */
	private int lastBufferingPosition = 0;
	/**
	 * Seconds without playback, counted by the polling handler in steps of 3.
	 */
	private int stoppedSeconds = 0;
	/**
	 * The flag the binder reports: the handler sets it when it stops the radio, and it is cleared
	 * whenever playback starts or resumes.
	 */
	private boolean isStopped = false;
	private static final int CHECK_PLAYER_STOPPED = 1;
	private int totalBytesRead;
	private File downloadingMediaFile;
	private String playlistUrl;
	private String streamTitle;
	private FMStation station;
	/**
	 * Fields shared with the background request in getRawUrl and with setStreamTitle; getRawUrl
	 * waits until asyncStatus reaches FINISHED.
	 */
	private String asyncInitUrl;
	private String asyncReturnUrl;
	private AsyncStatus asyncStatus;
	/**
	 * Central state, written by the worker thread, PlayerThread, the phone listener and the
	 * handler; the playback loops keep running only while it is INIT, STARTBUFFER, PLAYING or
	 * PAUSE.
	 */
	private Status status;
	private WifiManager.WifiLock wifiLock;
	private StreamProxy proxy;
	private WebServer server;

	/**
	 * ERROR makes the worker loop try again, RESTART marks a deliberate restart (such as a full
	 * cache file), and DESTROY means the stream was given up, which the binder reports as a
	 * corrupt stream.
	 */
	protected enum Status {
		INIT, STARTBUFFER, PAUSE, PLAYING, STOPPED, ERROR, DESTROY, RESTART;
	}

	/**
	 * Progress markers for the background requests; only FINISHED is waited for.
	 */
	private enum AsyncStatus {
		START, BEFORE_CLOSE, AFTER_CLOSE, FINISHED
	}

	public InternetRadioService() {
		super("InternetRadioService");
	}

	/**
	 * Left empty; work arrives through the binder and onCreate, not through queued intents.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
	}

	/**
	 * Order matters: the call listener and the polling handler are running before
	 * checkFfmpegRestart may start the radio again.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		status = Status.STOPPED;
		String srvcName = Context.TELEPHONY_SERVICE;
		telephonyManager = (TelephonyManager) getSystemService(srvcName);
		phoneListener = new PhoneListener();
		telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);
		// Because CHECK_PLAYER_STOPPED equals REPORT_MSG, this first message is handled by the
		// REPORT_MSG branch and starts the 3-second polling 5 seconds after creation.
		mHandler.sendEmptyMessageDelayed(CHECK_PLAYER_STOPPED, 5000);
		checkFfmpegRestart();
	}

	/**
	 * Reads the persisted timestamp to resume an FFmpeg session that was still running without a
	 * user stop, or that a kill was requested for. With a retry flag set it clears the kill flag
	 * and restarts with isFfmegRetry true, so startRadio plays the saved ffmpeg url. Otherwise it
	 * marks the stream DESTROY and stops after a 3-second sleep on the calling thread.
	 */
	private void checkFfmpegRestart() {
		Timestamp timestamp = TimestampDbAdapter.getInstance(getApplication()).getTimestamp();
		if ((timestamp.isFfmpegRunning() && !timestamp.isFmstop()) || timestamp.isFfmpegKill()) {
			if (timestamp.isFfmpegKillRetry() || timestamp.isFfmpegRetry()) {
				timestamp.setFfmpegKill(false);
				TimestampHelper.persistTimestamp(getApplication(), timestamp);
				pref = ObvizoPreferences.getInstance(getApplication());
				startRadio(pref.getCacheDir(), pref.getMaxCacheSizeInMB(), true);
			} else {
				status = Status.DESTROY;
				try {
					Thread.sleep(3000);
				} catch (InterruptedException ignore) {
				}
				stopRadio();
			}
		}
	}

	/**
	 * While the status is PLAYING, RESTART or STARTBUFFER nothing is torn down, so the call
	 * listener, handler messages, notification and playback all stay in place.
	 */
	@Override
	public void onDestroy() {
		boolean destroy = true;
		try {
			if (status == Status.PLAYING || status == Status.RESTART || status == Status.STARTBUFFER) {
				destroy = false;
			}
		} catch (Exception ignore) {
		}
		if (destroy) {
			try {
				telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
				mHandler.removeMessages(REPORT_MSG);
				TimestampHelper.clearFMDuration(getApplication());
				Helper.clearNotification(getApplication());
				stopRadio();
				if (server != null && server.isAlive()) {
					server.interrupt();
				}
			} catch (Exception ignore) {
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	int mValue = 0;

	private final IInternetRadioService.Stub mBinder = new IInternetRadioService.Stub() {
		// Deletes the previous download in cacheDir before starting, so the new session writes
		// fresh cache files.
		public void start(String cacheDir, int maxCacheInMB, boolean isLinkCheck) {
			InternetRadioService.this.isLinkCheck = isLinkCheck;
			// stopRadio sets stopffmpeg when it shuts down a running FFmpeg service. The next
			// start call clears the flag.
			if (stopffmpeg) {
				stopffmpeg = false;
			}
			FileHelper fh = new FileHelper();
			fh.deleteDownload(cacheDir);
			startRadio(cacheDir, maxCacheInMB);
		}

		public void startSchedule(String cacheDir, int maxCacheInMB) {
		}

		public void stop() {
			stopRadio();
		}

		public void recordingMode(boolean activate) {
			switchRecordingMode(activate);
		}

		public boolean isRecordingMode() {
			return isRecordingMode;
		}

		// PAUSE counts as playing, so clients see a paused stream as still active.
		public boolean isPlaying() {
			return (status == Status.PLAYING || status == Status.PAUSE);
		}

		public void save(String file) {
			saveFileRadio(file);
		}

		public boolean isStartBuffering() {
			return (status == Status.INIT || status == Status.STARTBUFFER);
		}

		public boolean isCorruptStream() {
			return (status == Status.DESTROY);
		}

		public boolean isLinkCheck() {
			return isLinkCheck;
		}

		// Returns 0 whenever the player is missing, not playing, or throws.
		public int getCurrentPosition() {
			int currentPosition = 0;
			try {
				if (mediaPlayer != null) {
					if (mediaPlayer.isPlaying()) {
						currentPosition = mediaPlayer.getCurrentPosition();
					}
				}
			} catch (Exception ignore) {
			}
			return currentPosition;
		}

		// When no proxy exists yet, 1000 is returned in place of the proxy's progress.
		public int getProgress() {
			if (proxy != null) {
				return proxy.getProgress();
			}
			return 1000;
		}

		public int getKbRead() {
			if (mediaPlayer != null && mediaPlayer.isPlaying()) {
				return totalKbRead;
			}
			return 0;
		}

		public String getPlaylistUrl() {
			return playlistUrl;
		}

		public String getTitle() {
			return streamTitle;
		}

		public boolean isStopped() {
			return isStopped;
		}

		// Rebuilds the proxy and the player at the given offset through seekTo.
		public void setProgress(int progress) {
			seekTo(progress);
		}

		// Resumes the player only; status is not changed here.
		public void startAfterPause() {
			try {
				if (mediaPlayer != null && !mediaPlayer.isPlaying()) {
					mediaPlayer.start();
				}
			} catch (Exception ignore) {
			}
		}

		// Returns true only if the player was actually playing; status is left unchanged, so the
		// monitoring loops still treat a paused stream as running.
		public boolean pause() {
			boolean doPause = false;
			try {
				if (mediaPlayer != null && mediaPlayer.isPlaying()) {
					mediaPlayer.pause();
					doPause = true;
				}
			} catch (Exception ignore) {
			}
			return doPause;
		}
	};

	/**
	 * Once the FFmpeg service is bound, it is told to write playUrl into the next cache file in
	 * cacheDir. This is how non-MP3 streams reach the file that startMediaPlayer later serves, so
	 * playUrl and cacheDir must be set before bindService is called.
	 */
	private ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			try {
				ffmpegService = IFFMpegService.Stub.asInterface(service);
				FileHelper fh = new FileHelper();
				downloadingMediaFile = fh.getNextDownload(cacheDir);
				ffmpegService.start(playUrl, downloadingMediaFile.getAbsolutePath());
			} catch (Exception e2) {
			}
		}

		public void onServiceDisconnected(ComponentName className) {
			ffmpegService = null;
		}
	};

	/**
	 * Polls every 3 seconds. Each pass without playback adds 3 to stoppedSeconds and any playing
	 * pass resets it to 0. After 101 silent passes (303 > 300 seconds), or once the timestamp's
	 * stop flag is set, the radio is stopped and polling ends for good.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case REPORT_MSG:
					try {
						if (mediaPlayer != null && mediaPlayer.isPlaying()) {
							stoppedSeconds = 0;
						} else {
							// A player that is missing or not playing counts as 3 silent seconds.
							stoppedSeconds += 3;
						}
					} catch (Exception e) {
						// A player that throws on isPlaying also counts as silent.
						stoppedSeconds += 3;
					}
					if (stoppedSeconds > 300
							|| TimestampDbAdapter.getInstance(getApplication()).getTimestamp().isFmstop()) {
						try {
							stopRadio();
						} catch (Exception ignore) {
						}
						isStopped = true;
					} else {
						mHandler.sendMessageDelayed(mHandler.obtainMessage(REPORT_MSG), 3000);
					}
			}
		}
	};

	private void switchRecordingMode(boolean activate) {
		this.isRecordingMode = activate;
	}

	/**
	 * Rebuilds playback at an offset in the current download. The old player is stopped and
	 * released unless the persisted stop flag is set; this is the isStopped() method, not the
	 * field. If releasing fails in the error path as well, it returns without restarting.
	 * Otherwise it starts a new proxy at the offset and a new player on a PlayerThread.
	 */
	public void seekTo(long progress) {
		try {
			if (mediaPlayer != null && !isStopped()) {
				mediaPlayer.stop();
				mediaPlayer.release();
			}
		} catch (Exception e) {
			try {
				mediaPlayer.release();
				clearPlayer(mediaPlayer);
			} catch (Exception ignore) {
				return;
			}
		}
		try {
			if (proxy != null) {
				proxy.stop();
			}
			FileHelper fh = new FileHelper();
			File file = fh.getCurrentDownload(cacheDir);
			proxy = new StreamProxy(file, getApplication());
			proxy.init(progress);
			proxy.start();

			mediaPlayer = new MediaPlayer();
			mediaPlayer.setOnCompletionListener(this);
			String proxyUrl = String.format("http://127.0.0.1:%d/%s", proxy.getPort(), file.getName());
			PlayerThread pt = new PlayerThread(proxyUrl);
			pt.start();
		} catch (Exception e) {
		}
	}

	public void startRadio(String obvizoCacheDir, int maxCacheInMB) {
		startRadio(obvizoCacheDir, maxCacheInMB, false);
	}

	/**
	 * Loads the current playlist url and its FM station, optionally replaces the url with a saved
	 * ffmpeg url, records history, stops any earlier playback and starts the worker thread. It
	 * returns at once; the worker thread runs until its loop ends.
	 */
	public void startRadio(String obvizoCacheDir, int maxCacheInMB, boolean isFfmegRetry) {
		isRecordingMode = true;
		restartCounter = 0;
		this.cacheDir = obvizoCacheDir;
		// The product is formed in int before widening to long and is exact up to 2147 MB; for
		// example 10 gives 10,000,000 bytes.
		maxBytes = maxCacheInMB * 1000 * 1000;
		pref = ObvizoPreferences.getInstance(InternetRadioService.this);
		PlaylistDbAdapter playlistAdapter = new PlaylistDbAdapter();
		playlistAdapter.open(getApplication());
		this.playlistUrl = playlistAdapter.getCurrentRadioUrl();
		playlistAdapter.close();
		FmDbAdapter fmdb = new FmDbAdapter();
		fmdb.open(getApplication());
		this.station = fmdb.getFMStation(playlistUrl);
		fmdb.close();
		if (isFfmegRetry) {
			String ffmpegUrl = TimestampHelper.getTimestamp(getApplication()).getFfmpegUrl();
			if (ffmpegUrl != null && ffmpegUrl.length() > 0) {
				// Forcing WMA sends the worker down the FFmpeg branch with the saved url.
				this.playlistUrl = ffmpegUrl;
				this.station.setFormat(StreamFormat.WMA);
			}
		}
		if (!isLinkCheck) {
			FmPlaylistDbAdapter fmpdb = new FmPlaylistDbAdapter();
			fmpdb.open(getApplication());
			Helper.trace(getApplication(), "original radioservice inserthistory url " + playlistUrl);
			fmpdb.insertPlayHistory(playlistUrl, station.getName());
			String historyIds = fmpdb.getHistoryIds();
			fmpdb.close();
			Helper.setRadioStatistik(getApplication(), station);
			// History ids are sent only when the preference allows it and the history is not
			// empty.
			if (pref != null && pref.sentLastRadio() && historyIds.length() > 0) {
				JSONBaseAdapter jsonAdapter = new JSONBaseAdapter();
				try {
					jsonAdapter.setActionId(JSONAction.SEND_STATIONS.getAction());
					jsonAdapter.put("list", historyIds);
					jsonAdapter.setTimeout(2000);
					jsonAdapter.getFromUrl(
							pref.getObvizoHome() + pref.getObvizoHomeExt(),
							pref.getConfigPath(), JSONBaseAdapter.ResultType.NO_CACHE);
				} catch (JSONException ignore) {
				}
			}
		}
		this.initUrl = playlistUrl;
		// A station still playing is stopped here, and the new one starts in any case.
		stopRadio();
		clearCache(cacheDir);
		playUrl = initUrl;
		// Each pass publishes a fresh Duration record, then plays the stream through the branch
		// for its format. The loop repeats only while the catch leaves the status at ERROR;
		// STOPPED, DESTROY and a normal return end it.
		new Thread() {
			public void run() {
				do {
					try {
						status = Status.INIT;
						Duration duration = new Duration();
						duration.setUrl(initUrl);
						duration.setName(station.getName());
						duration.setDuration(1);
						duration.setLastupdate(Calendar.getInstance());
						duration.setKb(0);
						TimestampHelper.setFMDuration(duration, getApplication());
						status = Status.STARTBUFFER;

						// The MP3 branch resolves a playlist to its fastest stream url before
						// downloading.
						if (station.getFormat() == StreamFormat.MP3) {
							playUrl = getRawUrl(initUrl);
							downloadAudioIncrement(playUrl);

						} else {
							if (playUrl != null) {
								if (playUrl.startsWith("mms") && !playUrl.startsWith("mmst") && !playUrl.startsWith("mmsh")) {
									playUrl = "mmst" + playUrl.substring(3);
								}
							}
							playFFmpeg(playUrl);
						}

						// A RESTART left after a normal return becomes ERROR and is thrown, so the
						// catch counts it and the loop runs again.
						if (status == Status.RESTART) {
							status = Status.ERROR;
							throw new IOException();
						}
					} catch (Exception e) {
						clearCache(cacheDir);
						if (status == Status.ERROR || status == Status.RESTART) {
							// A RESTART thrown because the file reached maxBytes is not counted.
							// For example, with a 10 MB limit and 10,000,000 bytes read,
							// totalBytesRead is not below maxBytes, so only the rollover happens.
							if (status == Status.ERROR || totalBytesRead < maxBytes) {
								restartCounter++;
							}
							// On the fourth counted failure the station is reported as corrupt. If
							// the server returns a different url, it becomes the station url and
							// initUrl for later passes.
							if (restartCounter == 4 && !isLinkCheck) {
								JSONBaseAdapter jsonAdapter = new JSONBaseAdapter();
								jsonAdapter.setActionId(JSONAction.SEND_CORRUPTSTREAM.getAction());
								FmDbAdapter fmAdapter = new FmDbAdapter();
								fmAdapter.open(getApplication());
								try {
									jsonAdapter.put("stationname", station.getName());
									jsonAdapter.put("stationid", station.getId());
									jsonAdapter.setTimeout(3000);
									String stationUrl = jsonAdapter.getFromUrl(
											pref.getObvizoHome()
													+ pref.getObvizoHomeExt(),
											pref.getConfigPath(), JSONBaseAdapter.ResultType.NO_CACHE).optString("url", "");
									if (stationUrl.length() > 0 && !stationUrl.equals(initUrl)) {
										station.setUrl(stationUrl);
										initUrl = stationUrl;
										fmAdapter.updateFMStationUrl(station);
									}
								} catch (Exception ignore) {
								} finally {
									fmAdapter.close();
								}
							}
							// Up to five counted failures are retried; the sixth sets DESTROY,
							// which ends the loop.
							if (restartCounter < 6) {
								try {
									if (station.getFormat() == StreamFormat.MP3) {
										stopRadio();
										Thread.sleep(500);
										// On the third counted failure an MP3 station switches to
										// WMA with its resolved url, so the next pass goes through
										// FFmpeg.
										if (restartCounter == 3) {
											station.setFormat(StreamFormat.WMA);
											station.setUrl(playUrl);
										}
									} else {
										// If FFmpeg is still running, the url and the kill and
										// running flags are persisted for checkFfmpegRestart on a
										// later onCreate, and DESTROY ends this loop.
										if (ffmpegService != null && !ffmpegService.isStopped()) {
											Timestamp timestamp = TimestampHelper.getTimestamp(getApplication());
											timestamp.setFfmpegUrl(playUrl);
											timestamp.setFfmpegKill(true);
											timestamp.setFfmpegRunning(true);
											TimestampHelper.persistTimestamp(getApplication(), timestamp);
											status = Status.DESTROY;
										}
									}
									// stopRadio above sets STOPPED, so this resets it to ERROR to
									// keep the loop going.
									if (status != Status.DESTROY) {
										status = Status.ERROR;
									}
								} catch (Exception e1) {
									status = Status.DESTROY;
								}
							} else {
								status = Status.DESTROY;
							}
						}
					}
				} while (status == Status.ERROR);
			}
		}.start();
		// This only asks the service to stop; the worker thread started above keeps running.
		stopSelf();
	}

	/**
	 * Reads the persisted stop flag; this is separate from the isStopped field that the binder
	 * reports.
	 */
	public boolean isStopped() {
		return TimestampDbAdapter.getInstance(getApplication()).getTimestamp().isFmstop();
	}

	/**
	 * Besides reading the stop flag, it marks the radio as running when neither flag is set, and
	 * it writes the timestamp back on every call. The download loop calls it about every 1.8
	 * seconds.
	 */
	public boolean isStoppedWithRunningCheck() {
		TimestampDbAdapter db = TimestampDbAdapter.getInstance(getApplication());
		Timestamp timestamp = db.getTimestamp();
		if (!timestamp.isFmstop() && !timestamp.isFmrunning()) {
			timestamp.setFmrunning(true);
		}
		db.persistTimestamp(timestamp);
		return timestamp.isFmstop();
	}

	/**
	 * Sleep-time check, polled every 30 seconds by the playback loops.
	 */
	public boolean isTimestampStop() {
		return TimestampHelper.isSleepTime(getApplication());
	}

	/**
	 * stopffmpeg is set when stopRadio shuts FFmpeg down; ffmpegRunning is set after an FFmpeg
	 * start attempt and cleared by stopRadio.
	 */
	private boolean stopffmpeg = false;
	private boolean ffmpegRunning = false;

	/**
	 * Setting STOPPED makes every loop exit at its next status check, and clearCache releases the
	 * player. A running FFmpeg service gets its retry count and running flag cleared in the
	 * timestamp before it is stopped and unbound, so checkFfmpegRestart does not resume it through
	 * the running flag.
	 */
	public void stopRadio() {
		ffmpegRunning = false;
		status = Status.STOPPED;
		try {
			clearCache(cacheDir);
		} catch (Exception ignore) {
		}
		try {
			if (ffmpegService != null && !ffmpegService.isStopped()) {
				stopffmpeg = true;
				TimestampDbAdapter db = TimestampDbAdapter.getInstance(getApplication());
				Timestamp timestamp = db.getTimestamp();
				timestamp.setFfmpegRetry(0);
				timestamp.setFfmpegRunning(false);
				db.persistTimestamp(timestamp);
				ffmpegService.stop();
				getApplication().unbindService(mConnection);
				getApplication().stopService(ffmpegIntent);
			}
		} catch (Exception ignore) {
		}
		System.gc();
	}

	/**
	 * Each step has its own try, so a failing stop or reset still lets release run. With a null
	 * player each step throws and is ignored, so only the timestamp update and the lock release
	 * take effect.
	 */
	private void clearPlayer(MediaPlayer mp) {
		TimestampDbAdapter db = TimestampDbAdapter.getInstance(getApplication());
		Timestamp timestamp = db.getTimestamp();
		timestamp.setFmrunning(false);
		db.persistTimestamp(timestamp);
		try {
			if (wifiLock != null && wifiLock.isHeld()) {
				wifiLock.release();
			}
		} catch (Exception ignore) {
		}
		try {
			mp.stop();
		} catch (Exception ignore) {
		}
		try {
			mp.reset();
		} catch (Exception ignore) {
		}
		try {
			mp.release();
		} catch (Exception ignore) {
		}
	}

	public void saveFileRadio(String file) {
		FileHelper fh = new FileHelper();
		fh.saveRadioFile(getApplication(), file);
	}

	public MediaPlayer getMediaPlayer() {
		return mediaPlayer;
	}

	// Loads the start of the playlist, collects the stream urls in it and picks the fastest one
	private String getRawUrl(final String url) {
		// The request runs on its own thread so that the wait below can stop after about 16
		// seconds.
		asyncInitUrl = url;
		asyncStatus = AsyncStatus.START;

		Runnable r = new Runnable() {
			public void run() {
				ArrayList<String> returnUrls = new ArrayList<String>();
				// Preset to the input url, so a timeout or any failure returns the url unchanged.
				asyncReturnUrl = asyncInitUrl;
				try {
					Scheme http = new Scheme("http", PlainSocketFactory.getSocketFactory(), 80);
					Scheme ftp = new Scheme("ftp", PlainSocketFactory.getSocketFactory(), 21);
					SchemeRegistry sr = new SchemeRegistry();
					sr.register(http);
					sr.register(ftp);
					System.setProperty("http.keepAlive", "false");

					HttpParams httpParams = new BasicHttpParams();
					HttpContext httpContext = new BasicHttpContext();
					HttpConnectionParams.setConnectionTimeout(httpParams, connectTimeout);
					HttpConnectionParams.setSoTimeout(httpParams, connectTimeout);
					HttpClient httpclient = new DefaultHttpClient(new IcyClientConnManager(httpParams, sr), httpParams);
					HttpGet httpget = new HttpGet(asyncInitUrl);

					HttpResponse response = httpclient.execute(httpget, httpContext);
					InputStream stream = response.getEntity().getContent();

					try {
						File file = new File(cacheDir + "/stream.dat");
						if (file.exists()) {
							file.delete();
						}
					} catch (Exception ignore) {
					}
					BufferedOutputStream writer = new BufferedOutputStream(new FileOutputStream(cacheDir + "/stream.dat", false));
					try {
						byte buff[] = new byte[1000];
						// Only one read is made, so at most 1000 bytes are saved. If the stream
						// ends at once, the negative count makes write throw, and the outer catch
						// returns the input url.
						int numChars = stream.read(buff, 0, buff.length);
						writer.write(buff, 0, numChars);
					} catch (IOException e) {
					} finally {
						try {
							writer.close();
						} catch (Exception ignore) {
						}
						try {
							asyncStatus = AsyncStatus.BEFORE_CLOSE;
							try {
								stream.reset();
							} catch (Exception ignore) {
							}
							stream.close();
						} catch (Exception ignore) {
						} finally {
							asyncStatus = AsyncStatus.AFTER_CLOSE;
						}
					}

					BufferedReader pr = null;
					try {
						pr = new BufferedReader(new InputStreamReader(new FileInputStream(cacheDir + "/stream.dat")));

						String line = "";
						int index = 0;
						// Only the first 20 lines are checked, because index is only tested after
						// readLine succeeds.
						while ((line = pr.readLine()) != null && index++ < 20) {
							if (line.indexOf("http://") > -1) {
								returnUrls.add(line.substring(line.indexOf("http://")));
							}
							if (line.indexOf("rtsp://") > -1) {
								returnUrls.add(line.substring(line.indexOf("rtsp://")));
							}
							if (line.indexOf("mms://") > -1) {
								returnUrls.add(line.substring(line.indexOf("mms://")));
							}
							if (line.indexOf("pnm://") > -1) {
								returnUrls.add(line.substring(line.indexOf("pnm://")));
							}
						}

					} catch (IOException ignore) {
					} finally {
						try {
							pr.close();
						} catch (Exception ignore) {
						}
					}
				} catch (Exception ignore) {
				}

				// With no urls the playlist url itself is played, one url is used directly, and
				// with several the fastest one is chosen.
				if (returnUrls.size() == 0) {
					asyncReturnUrl = asyncInitUrl;
				} else if (returnUrls.size() == 1) {
					asyncReturnUrl = returnUrls.get(0);
				} else {
					asyncReturnUrl = returnUrls.get(0);
					UrlSpeed urlSpeed = getFastestUrl(returnUrls);
					asyncReturnUrl = urlSpeed.getUrl();
				}
				asyncStatus = AsyncStatus.FINISHED;
			}
		};
		Thread thread = new Thread(r);
		thread.start();
		int counter = 0;
		// Sleeps in 1-second steps; counter is tested after each sleep, so up to 16 sleeps pass
		// before the request thread is interrupted.
		do {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException ignore) {
			}
		} while (asyncStatus != AsyncStatus.FINISHED && counter++ < 15);
		if (asyncStatus != AsyncStatus.FINISHED) {
			thread.interrupt();
		}
		return asyncReturnUrl;
	}

	/**
	 * Clears the title and releases the player; when cacheDir is null, only the title is cleared.
	 */
	private void clearCache(String cacheDir) {
		streamTitle = "";
		if (cacheDir != null) {
			try {
				clearPlayer(mediaPlayer);
			} catch (Exception e) {
			}
		}
	}

	// Measures the time to read the first bytes of each url; urls delivering less than 900 bytes are ignored
	private UrlSpeed getFastestUrl(final List<String> urlList) {
		// Starts as the first url with speed -1, which is returned when every url is ignored.
		UrlSpeed urlSpeed = new UrlSpeed();
		urlSpeed.setUrl(urlList.get(0));
		urlSpeed.setSpeed(-1);
		InputStream stream = null;
		System.setProperty("http.keepAlive", "false");
		Iterator<String> it = urlList.iterator();
		int numChars = 0;
		long startTime = 0;
		BufferedOutputStream writer = null;
		while (it.hasNext()) {
			boolean toIgnore = false;
			String url = it.next();
			try {
				Scheme http = new Scheme("http", PlainSocketFactory.getSocketFactory(), 80);
				Scheme ftp = new Scheme("ftp", PlainSocketFactory.getSocketFactory(), 21);
				SchemeRegistry sr = new SchemeRegistry();
				sr.register(http);
				sr.register(ftp);
				System.setProperty("http.keepAlive", "false");

				HttpParams httpParams = new BasicHttpParams();
				HttpContext httpContext = new BasicHttpContext();
				HttpConnectionParams.setConnectionTimeout(httpParams, connectTimeout);
				HttpConnectionParams.setSoTimeout(httpParams, connectTimeout);
				HttpClient httpclient = new DefaultHttpClient(new IcyClientConnManager(httpParams, sr), httpParams);
				HttpGet httpget = new HttpGet(url);
				HttpResponse response = httpclient.execute(httpget, httpContext);
				stream = response.getEntity().getContent();
				ByteArrayOutputStream bos = new ByteArrayOutputStream(1000);
				writer = new BufferedOutputStream(bos);
				// Timing starts just before the first read and ends after the streams are closed,
				// so it covers the first read and the close.
				startTime = Calendar.getInstance().getTimeInMillis();
				byte buff[] = new byte[1000];
				numChars = stream.read(buff, 0, buff.length);
				writer.write(buff, 0, numChars);
			} catch (Exception e) {
				toIgnore = true;
			} finally {
				try {
					stream.close();
					writer.close();
				} catch (Exception ignore) {
				}
			}
			// A url that fails, or sends fewer than 900 bytes in its first read, never wins. For
			// example, 120 ms for url a and 80 ms for url b picks b.
			if (!toIgnore && numChars < 900) {
				toIgnore = true;
			}
			long speed = Calendar.getInstance().getTimeInMillis() - startTime;
			if ((speed < urlSpeed.getSpeed() || urlSpeed.getSpeed() == -1) && !toIgnore) {
				urlSpeed.setSpeed(speed);
				urlSpeed.setUrl(url);
			}
		}
		return urlSpeed;
	}

	private void playFFmpeg(String aktUrl) throws IOException {
		try {
			wm = (WifiManager) getSystemService(WIFI_SERVICE);
			// The Wi-Fi lock is taken only while Wi-Fi is enabling, and any earlier lock is
			// released first.
			if (wm.getWifiState() == WifiManager.WIFI_STATE_ENABLING) {
				if (wifiLock != null && wifiLock.isHeld()) {
					wifiLock.release();
				}
				wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_SCAN_ONLY, "obvizo radio lock");
				wifiLock.acquire();
			}
		} catch (Exception ignore) {
		}
		startFFmpeg(aktUrl);
	}

	/**
	 * Starts and binds the FFmpeg service up to 4 times, waiting 4 seconds each time, then waits
	 * 15 seconds so the service can write data before the player starts. Afterwards it checks
	 * every 2 seconds that the cache file grows, checks sleep time every 30 seconds and the stop
	 * flag every 5 seconds. ERROR turns into an IOException that the worker retries.
	 */
	private void startFFmpeg(String aktUrl) throws IOException {
		playUrl = aktUrl;
		long checkSleepTime = 0;
		long checkStopTime = 0;
		int counter = 0;
		boolean startOK = false;
		ffmpegIntent = new Intent();
		ffmpegIntent.setAction("com.dorlenex.tracker.media.IFFMpegService");
		ffmpegIntent.setPackage(getPackageName());
		try {
			do {
				getApplication().startService(ffmpegIntent);
				getApplication().bindService(ffmpegIntent, mConnection, Context.BIND_AUTO_CREATE);
				Thread.sleep(4000);
				if (ffmpegService != null && !ffmpegService.isStopped()) {
					startOK = true;
				}
				counter++;
			} while (!startOK && counter < 4);
			if (!startOK) {
				stopRadio();
			}
			ffmpegRunning = true;
			status = Status.INIT;
			Thread.sleep(15000);
		} catch (Exception e2) {
		}
		try {
			startMediaPlayer();
		} catch (Exception ignore) {
		}
		Timestamp timestamp;
		long filesize = 0;
		FileHelper fh = new FileHelper();
		do {
			try {
				if (mediaPlayer != null && mediaPlayer.isPlaying()) {
					if (status != Status.STOPPED) {
						status = Status.PLAYING;
					}
				}
			} catch (Exception ignore) {
			}
			// The file must grow between checks. For example, sizes 0, then 40000, then 40000
			// again set ERROR on the third check, about 4 seconds after growth stops.
			long aktFilesize = fh.getCurrentDownload(cacheDir).length();
			if (aktFilesize > filesize) {
				filesize = aktFilesize;
			} else {
				status = Status.ERROR;
			}
			// checkSleepTime and checkStopTime start at 0, so both checks run on the first pass.
			if (Calendar.getInstance().getTimeInMillis() - checkSleepTime > 30000) {
				checkSleepTime = Calendar.getInstance().getTimeInMillis();
				if (isTimestampStop()) {
					status = Status.STOPPED;
					stopRadio();
				}
			}
			if (Calendar.getInstance().getTimeInMillis() - checkStopTime > 5000) {
				checkStopTime = Calendar.getInstance().getTimeInMillis();
				timestamp = TimestampDbAdapter.getInstance(getApplication()).getTimestamp();
				if (timestamp.isFmstop()) {
					status = Status.STOPPED;
					stopRadio();
				}
			}
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
			}
		} while (status == Status.INIT || status == Status.PAUSE || status == Status.PLAYING
				|| status == Status.STARTBUFFER);
		if (status == Status.ERROR) {
			throw new IOException();
		}
	}

	private void playStreamUrl(String aktUrl) throws IOException {
		long checkSleepTime = 0;
		long checkTitleTime = Calendar.getInstance().getTimeInMillis() - 35000;
		long checkPlayingTime;
		try {
			mediaPlayer.reset();
			mediaPlayer.release();
		} catch (Exception e) {
			try {
				mediaPlayer.release();
			} catch (Exception ignore) {
			}
		}
		mediaPlayer = new MediaPlayer();
		try {
			status = Status.STARTBUFFER;
			PlayerThread pt = new PlayerThread(aktUrl);
			pt.start();
		} catch (Exception ignore) {
		}
		try {
			wm = (WifiManager) getSystemService(WIFI_SERVICE);
			if (wm.getWifiState() == WifiManager.WIFI_STATE_ENABLING) {
				if (wifiLock != null && wifiLock.isHeld()) {
					wifiLock.release();
				}
				wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_SCAN_ONLY, "obvizo radio lock");
				wifiLock.acquire();
			}
		} catch (Exception ignore) {
		}
		checkPlayingTime = Calendar.getInstance().getTimeInMillis();
		do {
			try {
				if (mediaPlayer != null && mediaPlayer.isPlaying()) {
					status = Status.PLAYING;
					checkPlayingTime = Calendar.getInstance().getTimeInMillis();
				}
			} catch (Exception e) {
			}
			if (Calendar.getInstance().getTimeInMillis() - checkPlayingTime > 8000) {
				isRecordingMode = true;
				status = Status.RESTART;
				clearPlayer(mediaPlayer);
				throw new IOException("change to recording mode");
			}
			if (Calendar.getInstance().getTimeInMillis() - checkTitleTime > 45000) {
				checkTitleTime = Calendar.getInstance().getTimeInMillis();
				try {
					if (mediaPlayer != null && mediaPlayer.isPlaying()) {
						setStreamTitle(aktUrl);
					}
				} catch (Exception ignore) {
				}
			}
			if (isStopped()) {
				status = Status.STOPPED;
				clearPlayer(mediaPlayer);
				throw new IOException("is stopped detected");
			}
			if (isRecordingMode) {
				status = Status.RESTART;
				clearPlayer(mediaPlayer);
				throw new IOException("change to recording mode");
			}
			if (Calendar.getInstance().getTimeInMillis() - checkSleepTime > 30000) {
				checkSleepTime = Calendar.getInstance().getTimeInMillis();
				if (isTimestampStop()) {
					status = Status.STOPPED;
					clearPlayer(mediaPlayer);
					throw new IOException("initUrl-Changed");
				}
			}
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		} while (status == Status.INIT || status == Status.PAUSE || status == Status.PLAYING
				|| status == Status.STARTBUFFER);
	}

	/**
	 * Streams the HTTP response into the next cache file in 4096-byte chunks. Stop and
	 * recording-mode checks run about every 1.8 seconds, the player starts once 160 kB are in, and
	 * sleep time and the title are checked every 30 seconds. It ends when maxBytes is reached or
	 * the status leaves the running states.
	 */
	private void downloadAudioIncrement(String aktUrl) throws Exception {
		FileHelper fh = new FileHelper();
		downloadingMediaFile = fh.getNextDownload(cacheDir);
		totalBytesRead = 0;
		BufferedOutputStream out = null;
		try {
			out = new BufferedOutputStream(new FileOutputStream(downloadingMediaFile), 1024);
		} catch (FileNotFoundException e1) {
			status = Status.STOPPED;
			throw e1;
		}
		boolean startCall = false;
		byte[] buf = new byte[4096];
		int incrementalBytesRead = 0;
		InputStream stream = null;
		int numread = 0;
		System.setProperty("http.keepAlive", "false");
		try {
			Scheme http = new Scheme("http", PlainSocketFactory.getSocketFactory(), 80);
			Scheme ftp = new Scheme("ftp", PlainSocketFactory.getSocketFactory(), 21);
			SchemeRegistry sr = new SchemeRegistry();
			sr.register(http);
			sr.register(ftp);
			System.setProperty("http.keepAlive", "false");

			HttpParams httpParams = new BasicHttpParams();
			HttpContext httpContext = new BasicHttpContext();
			HttpConnectionParams.setConnectionTimeout(httpParams, connectTimeout);
			HttpConnectionParams.setSoTimeout(httpParams, connectTimeout);
			HttpClient httpclient = new DefaultHttpClient(new IcyClientConnManager(httpParams, sr), httpParams);
			HttpGet httpget = new HttpGet(aktUrl);
			HttpResponse response = httpclient.execute(httpget, httpContext);
			stream = response.getEntity().getContent();
			long checkTime = 0;
			long checkSleepTime = 0;
			lastBufferingPosition = 0;
			try {
				wm = (WifiManager) getSystemService(WIFI_SERVICE);
				if (wm.getWifiState() == WifiManager.WIFI_STATE_ENABLING) {
					if (wifiLock != null && wifiLock.isHeld()) {
						wifiLock.release();
					}
					wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_SCAN_ONLY, "obvizo radio lock");
					wifiLock.acquire();
				}
			} catch (Exception ignore) {
			}
			do {
				if (Calendar.getInstance().getTimeInMillis() - checkTime > 1800) {
					checkTime = Calendar.getInstance().getTimeInMillis();
					if (isStoppedWithRunningCheck()) {
						status = Status.STOPPED;
						throw new IOException("is stopped detected");
					}
					// Clearing recording mode interrupts the download with RESTART.
					if (!isRecordingMode) {
						status = Status.RESTART;
						throw new IOException("change to recording mode");
					}
				}
				try {
					numread = stream.read(buf);
				} catch (Exception e) {
					numread = 0;
				}
				// A failed or empty read gets one retry after 200 ms; a second one ends the
				// download with ERROR.
				if (numread <= 0) {
					Thread.sleep(200);
					numread = stream.read(buf);
					if (numread <= 0) {
						throw new IOException("numread <= 0");
					}
				}
				out.write(buf, 0, numread);
				totalBytesRead += numread;
				incrementalBytesRead += numread;
				// For example, 163,840 bytes gives 163 kB, which is at least 160 and starts the
				// player once, unless it is paused.
				totalKbRead = totalBytesRead / 1000;

				if (status != Status.PAUSE && totalKbRead >= INTIAL_KB_BUFFER && !startCall) {
					startCall = true;
					startMediaPlayer();
				}
				if (Calendar.getInstance().getTimeInMillis() - checkSleepTime > 30000) {
					checkSleepTime = Calendar.getInstance().getTimeInMillis();
					if (isTimestampStop()) {
						status = Status.STOPPED;
						Helper.clearNotification(getApplication());
						throw new IOException("initUrl-Changed");
					}
					try {
						if (mediaPlayer != null && mediaPlayer.isPlaying()) {
							setStreamTitle(aktUrl);
						}
					} catch (Exception ignore) {
					}
				}
			} while (totalBytesRead < maxBytes
					&& (status == Status.INIT || status == Status.PAUSE || status == Status.PLAYING || status == Status.STARTBUFFER));
		} catch (ProtocolException e) {
			station.setFormat(StreamFormat.WMA);
			station.setUrl(aktUrl);
			status = Status.ERROR;
			clearPlayer(mediaPlayer);
		} catch (SocketException e) {
			status = Status.ERROR;
			clearPlayer(mediaPlayer);
		} catch (Exception e) {
			if (status != Status.DESTROY && status != Status.STOPPED) {
				status = Status.ERROR;
			}
			clearPlayer(mediaPlayer);
		} finally {
			try {
				out.close();
			} catch (Exception ignore) {
			}
			// The player is released whenever the download ends, so playback never outlives its
			// download.
			clearCache(cacheDir);
			try {
				stream.close();
			} catch (Exception ignore) {
				status = Status.ERROR;
				// A failing close replaces any earlier outcome with ERROR and this exception.
				throw new IOException("Stream Close failed");
			}
		}
		// Fewer than 160 kB on the first attempt, without a stop, is a startup failure. Reaching
		// maxBytes throws RESTART so a new file is started.
		if (totalKbRead < INTIAL_KB_BUFFER && restartCounter == 0 && status != Status.STOPPED) {
			status = Status.ERROR;
			throw new IOException("startup failed");
		} else {
			if (totalBytesRead >= maxBytes && status != Status.ERROR && status != Status.DESTROY
					&& status != Status.STOPPED) {
				status = Status.RESTART;
				throw new IOException("maxBytes < bytesread");
			}
		}
		// Every stop, error, destroy or restart status is thrown, so the worker's catch decides
		// whether to retry.
		if (status == Status.STOPPED || status == Status.ERROR || status == Status.DESTROY
				|| status == Status.RESTART) {
			throw new IOException("startup failed");
		}
	}

	/**
	 * Refuses to start when the persisted stop flag is set. Otherwise it replaces the proxy with
	 * one at offset 0 on the current cache file and plays it through a new player on a
	 * PlayerThread. Failures become ERROR unless the status is already DESTROY or STOPPED, and are
	 * rethrown.
	 */
	private void startMediaPlayer() throws IOException {
		try {
			if (this.isStopped()) {
				status = Status.STOPPED;
				throw new IOException("stop detected");
			}
			FileHelper fh = new FileHelper();
			File file = fh.getCurrentDownload(cacheDir);
			if (proxy != null) {
				proxy.stop();
			}
			proxy = new StreamProxy(file, getApplication());
			proxy.init(0);
			proxy.start();

			String proxyUrl = String.format("http://127.0.0.1:%d/%s", proxy.getPort(), file.getName());

			mediaPlayer = new MediaPlayer();
			mediaPlayer.setOnCompletionListener(this);

			PlayerThread pt = new PlayerThread(proxyUrl);
			pt.start();
		} catch (Exception e) {
			if (status != Status.DESTROY && status != Status.STOPPED) {
				status = Status.ERROR;
			}
			throw new IOException("start failed");
		}
	}

	/**
	 * Opens a second connection to the stream that asks for ICY metadata and scans it for a
	 * StreamTitle tag. An empty result keeps the previous title.
	 */
	private void setStreamTitle(final String url) {
		asyncStatus = AsyncStatus.START;
		asyncInitUrl = url;
		InputStream stream = null;
		String title = "";
		System.setProperty("http.keepAlive", "false");
		try {
			Scheme http = new Scheme("http", PlainSocketFactory.getSocketFactory(), 80);
			Scheme ftp = new Scheme("ftp", PlainSocketFactory.getSocketFactory(), 21);
			SchemeRegistry sr = new SchemeRegistry();
			sr.register(http);
			sr.register(ftp);
			System.setProperty("http.keepAlive", "false");
			HttpParams httpParams = new BasicHttpParams();
			HttpContext httpContext = new BasicHttpContext();
			HttpConnectionParams.setConnectionTimeout(httpParams, connectTimeout);
			HttpConnectionParams.setSoTimeout(httpParams, connectTimeout);
			HttpClient httpclient = new DefaultHttpClient(new IcyClientConnManager(httpParams, sr), httpParams);
			HttpGet httpget = new HttpGet(asyncInitUrl);
			httpget.addHeader("Icy-Metadata", "1");
			httpget.addHeader("Icy-Info", "1");
			HttpResponse response = httpclient.execute(httpget, httpContext);
			stream = response.getEntity().getContent();
			String metaint = null;
			Header headers[] = response.getAllHeaders();
			for (int i = 0; i < headers.length; i++) {
				// The header name is compared exactly; when no icy-metaint header is present, the
				// stream is wrapped without an interval.
				if (headers[i].getName().equals("icy-metaint")) {
					metaint = headers[i].getValue();
				}
			}
			IcyInputStream icyIn;
			if (metaint == null) {
				icyIn = new IcyInputStream(new BufferedInputStream(stream));

			} else {
				icyIn = new IcyInputStream(new BufferedInputStream(stream), metaint);
			}
			byte buffer[] = new byte[1000];
			int counter = 0;
			boolean foundTags = false;
			// counter grows by 1000 per pass, so at most 40 reads of up to 1000 bytes are made
			// before giving up.
			while (icyIn.available() > -1 && counter < 40000 && !foundTags) {
				MP3Tag tag = icyIn.getTag("StreamTitle");
				if (tag != null && tag.getValue() != null) {
					foundTags = true;
					title = (String) tag.getValue();
				}
				counter += 1000;
				icyIn.read(buffer, 0, buffer.length);
			}
			MP3Tag tags[] = icyIn.getTags();
			for (int i = 0; i < tags.length; i++) {
			}
		} catch (Exception e) {
			title = "";
		} finally {
			try {
				asyncStatus = AsyncStatus.BEFORE_CLOSE;
				stream.close();
			} catch (Exception ignore) {
			}
		}
		if (title != null && title.length() > 0) {
			title = fixEncoding(title);
			streamTitle = title;
		}
		asyncStatus = AsyncStatus.AFTER_CLOSE;
	}

	/**
	 * Treats the characters as Latin-1 bytes and decodes them as UTF-8 when they form valid UTF-8.
	 * For example, the two characters Ã© (bytes C3 A9) become é, while ASCII text comes back
	 * unchanged.
	 */
	public static String fixEncoding(String s) {
		try {
			byte[] bytes = s.getBytes("ISO-8859-1");
			if (!validUTF8(bytes)) {
				return s;
			}
			return new String(bytes, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException("No Latin1 or UTF-8: " + e.getMessage());
		}
	}

	/**
	 * Checks only the byte pattern: a leading byte of form 110, 1110 or 11110 must be followed by
	 * 1, 2 or 3 bytes of form 10. For example, C3 A9 passes and C3 41 fails; a leading BOM is
	 * skipped.
	 */
	public static boolean validUTF8(byte[] input) {
		int i = 0;
		// Check for BOM
		if (input.length >= 3 && (input[0] & 0xFF) == 0xEF && (input[1] & 0xFF) == 0xBB
				& (input[2] & 0xFF) == 0xBF) {
			i = 3;
		}
		int end;
		for (int j = input.length; i < j; ++i) {
			// The byte is sign-extended, but the masks only look at the low bits, so the tests
			// still work.
			int octet = input[i];
			if ((octet & 0x80) == 0) {
				continue; // ASCII
			}
			// Check for UTF-8 leading byte
			if ((octet & 0xE0) == 0xC0) {
				end = i + 1;
			} else if ((octet & 0xF0) == 0xE0) {
				end = i + 2;
			} else if ((octet & 0xF8) == 0xF0) {
				end = i + 3;
			} else {
				return false;
			}
			while (i < end) {
				i++;
				// A sequence cut off by the end of the array also fails.
				if (i >= input.length || (input[i] & 0xC0) != 0x80) {
					// Not a valid trailing byte
					return false;
				}
			}
		}
		return true;
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		try {
			mp.start();
			this.isStopped = false;
			status = Status.PLAYING;
		} catch (Exception ignore) {
			status = Status.ERROR;
		}
	}

	/**
	 * prepare blocks until the stream is ready, so it runs here and the download or monitor loop
	 * keeps going. The mediaPlayer field is read when run starts; on failure the player is
	 * released and ERROR makes those loops end.
	 */
	private class PlayerThread extends Thread {
		String url;

		PlayerThread(String url) {
			this.url = url;
		}

		@Override
		public void run() {
			try {
				mediaPlayer.setDataSource(url);
				mediaPlayer.prepare();
				mediaPlayer.start();
				isStopped = false;
				status = Status.PLAYING;
			} catch (Exception e) {
				clearPlayer(mediaPlayer);
				status = Status.ERROR;
			}
		}
	}

	private int getPort() {
		if (port <= 0) {
			int validPort = 0;
			for (int i = 8987; i < 8997; i++) {
				if (validPort == 0) {
					ServerSocket socket = null;
					try {
						socket = new ServerSocket(i);
						validPort = i;
					} catch (IOException ignore) {
					} finally {
						if (socket != null) {
							try {
								socket.close();
							} catch (IOException ignore) {
							}
						}
					}
				}
			}
			port = validPort;
		}
		return port;
	}

	/**
	 * A speed of -1 means no url has been measured yet.
	 */
	private class UrlSpeed {
		private long speed;
		private String url;

		public long getSpeed() {
			return speed;
		}

		public void setSpeed(long speed) {
			this.speed = speed;
		}

		public String getUrl() {
			return url;
		}

		public void setUrl(String url) {
			this.url = url;
		}
	}

	/**
	 * When the position has not moved since the last update, is above 0, and the duration is under
	 * 1000 ms, the player is stopped and restarted after 1 second; otherwise the position is
	 * remembered.
	 */
	public void onBufferingUpdate(MediaPlayer mediaPlayer, int percent) {
		if (mediaPlayer.getCurrentPosition() == lastBufferingPosition && mediaPlayer.getCurrentPosition() > 0
				&& mediaPlayer.getDuration() < 1000) {
			mediaPlayer.stop();
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			mediaPlayer.prepareAsync();
			mediaPlayer.start();
		} else {
			lastBufferingPosition = mediaPlayer.getCurrentPosition();
		}

	}

	/**
	 * When playback reaches the end of what has been served, the proxy and player are rebuilt at
	 * offset 900 in the current download.
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		seekTo(900);
	}

	/**
	 * Pauses on an incoming ring and resumes when the line is idle again, but only if this
	 * listener did the pausing. Going off-hook does nothing, so an answered call stays paused
	 * until it ends.
	 */
	private class PhoneListener extends PhoneStateListener {
		private boolean detectRing = false;

		public void onCallStateChanged(int state, String incomingNumber) {
			switch (state) {
				case TelephonyManager.CALL_STATE_IDLE:
					try {
						if (detectRing) {
							// A stop during the call keeps the status STOPPED, and then the player
							// is not resumed.
							if (mediaPlayer != null && status != Status.STOPPED) {
								status = Status.PLAYING;
								isStopped = false;
								mediaPlayer.start();
								detectRing = false;
							}
						}
					} catch (Exception ignore) {
					}
					break;

				case TelephonyManager.CALL_STATE_OFFHOOK:
					break;

				case TelephonyManager.CALL_STATE_RINGING:
					try {
						if (mediaPlayer != null && mediaPlayer.isPlaying()) {
							status = Status.PAUSE;
							detectRing = true;
							mediaPlayer.pause();
						}
					} catch (Exception ignore) {
					}
					break;
				default:
					break;
			}
		}
	}
}
