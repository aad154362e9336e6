/*
 * Acts as a pass-through screen for shutting down or restarting. With the "isclose" extra it shows
 * a please-wait text and, two seconds later, persists stop flags and a NONE run state before
 * finishing. Without the extra it goes straight to HomeActivity. The delayed work runs on the
 * handler field, which exists before onCreate because field initializers run at construction.
 */
package com.dorlenex.tracker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.TextView;

import com.obvizo.library.i18n.T;
import com.dorlenex.tracker.fm.db.RunStateDbAdapter;
import com.dorlenex.tracker.fm.db.TimestampDbAdapter;
import com.dorlenex.tracker.fm.entities.Timestamp;
import com.dorlenex.tracker.preferences.ObvizoPreferences;
import com.dorlenex.tracker.run.entities.RunState;
import com.dorlenex.tracker.ui.HomeActivity;

public class CloseApp extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ObvizoPreferences pref = ObvizoPreferences.getInstance(this);
		setContentView(R.layout.closeapp);
		TextView text1 = (TextView) findViewById(R.id.text1);
		text1.setText(pref.getText(T.MESSAGE_PLEASE_WAIT));
		
		boolean isClose = getIntent()
				.getBooleanExtra("isclose", false);
		
		if (isClose) {
			// The message code 1 is ignored by the handler; only the 2000 ms delay matters.
			handler.sendEmptyMessageDelayed(1, 2000);
		} else {
			Intent i = new Intent(this, HomeActivity.class);
			this.startActivity(i);
			finish();
		}
			
			
	}
	
	/**
	 * Marks the FM and media parts stopped, resets the ffmpeg retry count to 0, saves the
	 * timestamp, then sets the run state to NONE before closing.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			TimestampDbAdapter db = TimestampDbAdapter.getInstance(CloseApp.this);
			Timestamp timestamp = db.getTimestamp();
			timestamp.setFmstop(true);
			timestamp.setMediastop(true);
			timestamp.setFfmpegRetry(0);
			db.persistTimestamp(timestamp);
			RunStateDbAdapter.getInstance(CloseApp.this).persistState(RunState.State.NONE);
			finish();
		};
	};
}
