/*
 * Plays one video fullscreen in landscape from the path in the "mediaurl" extra, falling back to a
 * fixed file path when none is supplied. The VideoView receives the path, a media controller and
 * an error listener that opens CorruptVideo on any playback error, then is started at once.
 */
package com.dorlenex.tracker.media;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnErrorListener;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.Toast;
import android.widget.VideoView;

import com.obvizo.library.i18n.Texte;
import com.dorlenex.tracker.R;
import com.dorlenex.tracker.preferences.ObvizoPreferences;

import java.io.FileInputStream;
import java.io.IOException;

public class VideoViewDemo extends Activity {
	private VideoView mVideoView;
	private Texte t;
	
	private String path;
	
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		t = ObvizoPreferences.getInstance(this).getTexte();
		
		// Window features must be requested before setContentView, which is why the title removal
		// and fullscreen flags come first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON);
		setContentView(R.layout.videoview);

		mVideoView = (VideoView) findViewById(R.id.surface_view);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

		// A null or empty "mediaurl" value is replaced below with the default path, so path is
		// non-empty after that check.
		if(this.getIntent().getExtras() != null) {
			path = this.getIntent().getExtras().getString("mediaurl");
		}
		
		if (path == null || path.equals("")) {
			// Default media file path on the sdcard
			path = "/sdcard/Videos/hunger_beauty_above_all.mp4";

		}

		if (path == "") {
			// Tell the user to provide a media file URL.
			Toast.makeText(
					this,
					"Please edit VideoViewDemo Activity, and set path"
							+ " variable to your media file URL/path",
					Toast.LENGTH_LONG).show();

		} else {

			MediaController mediaController = new MediaController(this);
			// Opening and closing the file only probes it; an IOException, for example for a
			// missing file or a network URL, is printed and playback still proceeds.
			try {
				FileInputStream fis = new FileInputStream(path);
				fis.close();
			} catch (IOException e) {
				e.printStackTrace();
			}

			// Any playback error launches CorruptVideo; returning true marks the error as handled,
			// so VideoView's own error handling is skipped.
			mVideoView.setOnErrorListener(new OnErrorListener() {
				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {
					Intent i = new Intent();
					i.setClass(VideoViewDemo.this, CorruptVideo.class);
					startActivity(i);
					return true;
				}				
			});
			mVideoView.setVideoPath(path);

			mVideoView.setMediaController(new MediaController(this));
			// Minimum size is 320 wide by 480 high.
			mVideoView.setMinimumHeight(480);
			mVideoView.setMinimumWidth(320);
			mVideoView.requestFocus();

			// Playback is requested right after the path is set; VideoView begins once the source
			// is prepared.
			mVideoView.start();

		}
	}
}
