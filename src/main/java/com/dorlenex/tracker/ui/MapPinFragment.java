/*
 * Shows an animated map pin. onCreateView inflates fragment_map_pin, keeps the host as a
 * HomeActivity and the speak checkbox in fields, and starts the pulse animation on imagePoint. The
 * host must be a HomeActivity, or the cast throws.
 */
package com.dorlenex.tracker.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.actionbarsherlock.app.SherlockFragment;
import com.dorlenex.tracker.R;
import com.dorlenex.tracker.preferences.ObvizoPreferences;

public class MapPinFragment extends SherlockFragment {

	private HomeActivity activity;
	private ImageView mapPin;
	private CheckBox speakActivated;
	private Button buttonSpeak;
	
	/**
	 * handleMessage has an empty body, so any message sent to this handler is dropped.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
		}
	};
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View activityView = inflater.inflate(R.layout.fragment_map_pin, container, false);
		@SuppressWarnings("unused")
		ObvizoPreferences pref = ObvizoPreferences.getInstance(getActivity());
		activity = (HomeActivity) getActivity();
		speakActivated = (CheckBox) activityView.findViewById(R.id.checkbox_speak);
		ImageView imageView = (ImageView)activityView.findViewById(R.id.imagePoint);
		// The animation starts on every view creation, so a recreated view pulses again from the
		// beginning.
		Animation pulse = AnimationUtils.loadAnimation(getActivity(), R.anim.pulse);
		imageView.startAnimation(pulse);
		return activityView;
	}
}
