/*
 * Shows a banner ad. It inflates fragment_banner, loads a default AdRequest into the AdView inside
 * layout_banner, and passes that layout to the hosting HomeActivity through setBannerlayout. The
 * host must be a HomeActivity, since the cast in onCreateView throws for any other activity.
 */
package com.dorlenex.tracker.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.actionbarsherlock.app.SherlockFragment;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.dorlenex.tracker.R;
import com.dorlenex.tracker.preferences.ObvizoPreferences;

public class BannerFragment extends SherlockFragment {
	
	private View activityView;
	private HomeActivity activity;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		activityView = inflater.inflate(R.layout.fragment_banner, container, false);
		@SuppressWarnings("unused")
		ObvizoPreferences pref = ObvizoPreferences.getInstance(getActivity());
		activity = (HomeActivity) getActivity();
		
		LinearLayout layoutBanner = (LinearLayout) activityView.findViewById(R.id.layout_banner);
				
		// Create an ad.
		AdView adView = (AdView) layoutBanner.findViewById(R.id.adView);
		
		// Initiate a generic request to load it with an ad
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);		

		// The activity receives the whole banner container rather than the AdView.
		activity.setBannerlayout(layoutBanner);
		return activityView;
	}
}
