/*
 * Shows the time as HH:mm in a large, centered TextView built in code. A Runnable redraws the text
 * and reposts itself on a Handler for the next full minute. onResume starts this chain at once and
 * onPause removes it, so the clock ticks only while the fragment is resumed.
 */
package com.dorlenex.tracker.ui;

import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Shows the current time (HH:mm) on the home screen, refreshed at each full minute.
 */
public class ClockFragment extends SherlockFragment {

	private TextView textClock;
	/**
	 * Created along with the fragment, so it posts to the looper of the thread that builds the
	 * fragment.
	 */
	private Handler mHandler = new Handler();

	private Runnable tick = new Runnable() {
		public void run() {
			// Worked delay: at 12:34:45.300 the wait is 60000 - 45000 - 300 = 14700 ms, which
			// lands on 12:35:00.000.
			Calendar now = Calendar.getInstance();
			textClock.setText(new SimpleDateFormat("HH:mm").format(now.getTime()));
			// next run at the start of the next minute
			mHandler.postDelayed(this, 60000 - now.get(Calendar.SECOND) * 1000 - now.get(Calendar.MILLISECOND));
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		textClock = new TextView(getActivity());
		textClock.setGravity(Gravity.CENTER);
		textClock.setTextSize(40);
		return textClock;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Removing any pending tick first stops a repeated resume from leaving two chains of ticks
		// running.
		mHandler.removeCallbacks(tick);
		tick.run();
	}

	@Override
	public void onPause() {
		mHandler.removeCallbacks(tick);
		super.onPause();
	}
}
