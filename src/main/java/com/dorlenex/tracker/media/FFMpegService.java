/*
 * A bound service that runs ffmpeg through Videokit on a background thread, converting a stream
 * URL into a mono 22050 Hz MP3 file. Binder calls write running flags to the Timestamp row before
 * launching a run. stop and restart also launch a run against a local address and post STOP_SELF
 * 200 ms later. Starting at 2.5 s after creation and every 3 s after that, the handler polls the
 * Timestamp row and stops the service once fmstop is set or ffmpeg is no longer flagged as
 * running. isStopped is shared between binder threads and the handler.
 */
package com.dorlenex.tracker.media;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.dorlenex.tracker.fm.db.TimestampDbAdapter;
import com.dorlenex.tracker.fm.entities.Timestamp;

import java.util.Calendar;

import uk.co.halfninja.videokit.Videokit;

public class FFMpegService extends Service {
	private static final int CHECK_PLAYER_STOPPED = 1;
	private static final int STOP_SELF = 2;

	/**
	 * Volatile because binder threads and the main-thread handler write it while clients read it
	 * through isStopped().
	 */
	private volatile boolean isStopped = false;

	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {

			// Polling continues only while fmstop is false and ffmpegRunning is true; either
			// condition failing ends the service.
			case CHECK_PLAYER_STOPPED:
				if (!TimestampDbAdapter.getInstance(getApplication())
						.getTimestamp().isFmstop()
						&& TimestampDbAdapter.getInstance(getApplication())
								.getTimestamp().isFfmpegRunning()) {
					mHandler.sendMessageDelayed(
							mHandler.obtainMessage(CHECK_PLAYER_STOPPED), 3000);
				} else {
					isStopped = true;
					startFFmpeg(
							"http://127.0.0.1/afakestream",
							"play.pid");

					stopSelf();
				}
				break;

			case STOP_SELF:
				stopSelf();
				break;
			}
		}
	};

	@Override
	public void onCreate() {
		mHandler.sendMessageDelayed(
				mHandler.obtainMessage(CHECK_PLAYER_STOPPED), 2500);
	}

	@Override
	public void onDestroy() {
		// Drops pending polls and STOP_SELF messages so none reach a destroyed service.
		mHandler.removeCallbacksAndMessages(null);
	}

	private final IFFMpegService.Stub mBinder = new IFFMpegService.Stub() {
		public void start(String url, String cachefile) {
			isStopped = false;
			// Opens its own adapter and closes it after persisting, instead of using getInstance.
			TimestampDbAdapter db = new TimestampDbAdapter();
			db.open(getApplicationContext());
			Timestamp timestamp = db.getTimestamp();
			timestamp.setFfmpegRunning(true);
			timestamp.setFmrunning(true);
			// Stored as epoch milliseconds; stop resets it to 0 and clears the retry count.
			timestamp.setLastffmpeg(Calendar.getInstance().getTimeInMillis());
			timestamp.setFfmpegKill(false);
			timestamp.setFfmpegUrl(url);
			db.persistTimestamp(timestamp);
			db.close();

			startFFmpeg(url, cachefile);
		}

		public void stop() {
			isStopped = true;
			TimestampDbAdapter db = new TimestampDbAdapter();
			db.open(getApplicationContext());
			Timestamp timestamp = db.getTimestamp();
			timestamp.setFfmpegRunning(false);
			timestamp.setFmrunning(false);
			timestamp.setLastffmpeg(0L);
			timestamp.setFfmpegRetry(0);
			db.persistTimestamp(timestamp);
			db.close();
			startFFmpeg(
	                "http://127.0.0.1/afakestream",
	                "play.pid");
			// stopSelf is posted through the handler, so it runs on the handler's thread rather
			// than on the binder thread.
			mHandler.sendMessageDelayed(mHandler.obtainMessage(STOP_SELF), 200);
		}

		public void restart() {
			startFFmpeg(
	                "http://127.0.0.1/afakestream",
	                "play.pid");
			mHandler.sendMessageDelayed(mHandler.obtainMessage(STOP_SELF), 200);
		}

		public boolean isStopped() {
			return isStopped;
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	/**
	 * Each call spawns a new thread and keeps no handle to it, so runs cannot be cancelled from
	 * here and several can overlap.
	 */
	private void startFFmpeg(String url, String cachefile) {
        Runnable r = new Runnable() {
			@Override
			public void run() {
				try {
					// -vn drops video, -ar 22050 with -ac 1 gives mono audio at 22050 Hz, and -y
					// overwrites the output file if it exists.
					String[] args = {
							"ffmpeg",
							"-i",
							url,
							"-acodec",
							"libmp3lame",
							"-ar",
							"22050",
							"-ac",
							"1",
							"-vn",
							"-y",
							cachefile };
					Videokit vk = new Videokit();
					vk.run(args);
				} catch (Exception e) {
					// Failures are only logged; no flag in the Timestamp row changes.
					Log.e("error", "Fehler", e);
				}

			}
		};
		Thread thread = new Thread(r);
		thread.setPriority(Thread.MAX_PRIORITY);
		thread.start();
	}
}
